package com.yy.videoplayer.utils;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logging for the library, through android.util.Log. The owner is a tag String or an object whose
 * class's simple name becomes the tag. The message is formatted only when arguments are given.
 */
public class YMFLog {
    private static final String TAG_PREFIX = "[YMF]";

    public static void info(Object owner, String format, Object... args) {
        Log.i(tagOf(owner), withLine(format(format, args)));
    }

    public static void warn(Object owner, String format, Object... args) {
        Log.w(tagOf(owner), withLine(format(format, args)));
    }

    public static void error(Object owner, String format, Object... args) {
        Log.e(tagOf(owner), withLine(format(format, args)));
    }

    public static void debug(Object owner, String format, Object... args) {
        Log.d(tagOf(owner), withLine(format(format, args)));
    }

    public static void infoWithoutLineNum(Object owner, String msg) {
        Log.i(tagOf(owner), msg);
    }

    public static String stackTraceOf(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    private static String tagOf(Object owner) {
        if (owner instanceof String) {
            // A String owner is used as the tag name itself, after the prefix.
            return TAG_PREFIX + owner;
        }
        // A null owner gives the tag "[YMF]null" rather than throwing.
        return TAG_PREFIX + (owner == null ? "null" : owner.getClass().getSimpleName());
    }

    private static String format(String format, Object... args) {
        // Without arguments the text skips String.format, so a '%' in a plain message prints as it
        // is.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (Exception e) {
            return format;
        }
    }

    /**
     * Adds the file and line of the library code that called the log method.
     */
    private static String withLine(String msg) {
        // Entry 0 is withLine, entry 1 the public log method, and entry 2 its caller. This holds
        // only when withLine is called straight from those methods.
        StackTraceElement[] trace = new Throwable().getStackTrace();
        if (trace.length > 2) {
            return "(" + trace[2].getFileName() + ":" + trace[2].getLineNumber() + ") " + msg;
        }
        return msg;
    }
}
