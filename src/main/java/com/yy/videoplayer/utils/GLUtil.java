package com.yy.videoplayer.utils;

public class GLUtil {
    public static void checkGlError(String op) {
    }
}
