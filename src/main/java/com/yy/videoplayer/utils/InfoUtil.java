package com.yy.videoplayer.utils;

/**
 * This library's version, kept in one place.
 */
public class InfoUtil {
    /**
     * Returned unchanged by getVersionName; this is the only place it is set.
     */
    private static final String VERSION_NAME = "1.0.0";

    public static String getVersionName() {
        return VERSION_NAME;
    }
}
