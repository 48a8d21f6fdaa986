package com.yy.videoplayer.utils;

import android.opengl.GLES20;
import android.opengl.Matrix;

public class GLUtil {
    /**
     * Logs every GL error pending on the current thread's context, with the operation that came
     * before.
     */
    public static void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            YMFLog.error("GLUtil", op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    /**
     * A new 2D texture, left bound, with linear filtering and its edges clamped.
     */
    public static int genTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /**
     * Builds the texture transform for a frame. Scaling x by (imageWidth-1)/stride hides stride
     * padding, for example pixel width 641 and stride 704 give 640/704 ≈ 0.909; subtracting one
     * texel keeps linear filtering away from the padding column. Then v is flipped to 1 - v,
     * because the 180° X rotation after the -1 y translation maps y to 1 - y.
     */
    public static float[] calcSrcTransform(int imageWidth, int imageHeight, int frameWidth, int frameHeight) {
        float[] mt = new float[16];
        Matrix.setIdentityM(mt, 0);
        Matrix.scaleM(mt, 0, (float) (imageWidth - 1) / frameWidth, (float) (imageHeight - 1) / frameHeight, 1);
        Matrix.rotateM(mt, 0, 180.0f, 1.0f, 0.0f, 0.0f);
        Matrix.translateM(mt, 0, 0, -1.0f, 0);
        return mt;
    }
}
