/*
 * Reads CPU details from Linux text files. getCpuInfo scans /proc/cpuinfo as key: value lines, and
 * each frequency getter returns the first line of one cpufreq file for cpu0 as text, not parsed.
 * Failures are logged and give the string UNKNOWN instead of null or an exception. Every reader is
 * closed in a finally block.
 */
package com.yy.videoplayer.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * The device's CPU name and cpu0's frequencies (kHz), as the system files give them, or UNKNOWN
 * where a file or value is missing.
 */
public class CPUTool {
    private static final String TAG = "CPUTool";

    private static final String UNKNOWN = "unknown";

    private static final String CPU_INFO = "/proc/cpuinfo";
    private static final String CPU_FREQ_DIR = "/sys/devices/system/cpu/cpu0/cpufreq/";

    /**
     * The "Hardware" line of /proc/cpuinfo, else its first "model name" or "Processor" line.
     */
    public static String getCpuInfo() {
        String name = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(CPU_INFO));
            String line;
            // A "Hardware" line returns at once, even after a "model name" line; only the first
            // "model name" or "Processor" value is kept as the fallback.
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                // Lines without a colon, such as blank separators, are skipped.
                if (colon < 0) {
                    continue;
                }
                // Both sides are trimmed, so "Hardware\t: X" matches and gives "X".
                String key = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (key.equals("Hardware")) {
                    return value;
                }
                if (name == null && (key.equals("model name") || key.equals("Processor"))) {
                    name = value;
                }
            }
        } catch (IOException e) {
            YMFLog.error(TAG, "read " + CPU_INFO + " failed, " + e.getMessage());
        } finally {
            close(reader);
        }
        return name != null ? name : UNKNOWN;
    }

    public static String getCurCpuFreq() {
        return readFirstLine(CPU_FREQ_DIR + "scaling_cur_freq");
    }

    public static String getMaxCpuFreq() {
        return readFirstLine(CPU_FREQ_DIR + "cpuinfo_max_freq");
    }

    public static String getMinCpuFreq() {
        return readFirstLine(CPU_FREQ_DIR + "cpuinfo_min_freq");
    }

    private static String readFirstLine(String path) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            // An empty file gives null here and so UNKNOWN; an empty first line gives "".
            String line = reader.readLine();
            if (line != null) {
                return line.trim();
            }
        } catch (IOException e) {
            YMFLog.error(TAG, "read " + path + " failed, " + e.getMessage());
        } finally {
            close(reader);
        }
        return UNKNOWN;
    }

    private static void close(BufferedReader reader) {
        if (reader != null) {
            try {
                // A close failure is only logged, so it never hides the value already read.
                reader.close();
            } catch (IOException e) {
                YMFLog.error(TAG, "close failed, " + e.getMessage());
            }
        }
    }
}
