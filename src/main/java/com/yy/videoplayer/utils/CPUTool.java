package com.yy.videoplayer.utils;

public class CPUTool {
    public static String getCpuInfo() {
        return "";
    }

    public static String getCurCpuFreq() {
        return "";
    }

    public static String getMaxCpuFreq() {
        return "";
    }

    public static String getMinCpuFreq() {
        return "";
    }
}
