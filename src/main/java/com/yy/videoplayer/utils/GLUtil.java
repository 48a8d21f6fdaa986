package com.yy.videoplayer.utils;

import android.opengl.GLES20;

public class GLUtil {
    /**
     * Logs every GL error pending on the current thread's context, with the operation that came
     * before.
     */
    public static void checkGlError(String op) {
        int error;
        // glGetError reports one flag per call, so the loop drains every pending error.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            YMFLog.error("GLUtil", op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
