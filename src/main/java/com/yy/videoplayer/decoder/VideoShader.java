package com.yy.videoplayer.decoder;

import android.opengl.GLES20;

import com.yy.videoplayer.utils.GLShaderProgram;

/**
 * The program GLVideoRender and GLVideoRenderMultiVideo draw a frame with: one RGB texture, or
 * three luminance textures Y, U and V (BT.601, limited range), as mFormat says.
 */
public class VideoShader extends GLShaderProgram {
    private static final String VERTEX_SHADER =
            "uniform mat4 uMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMatrix * aPosition;\n" +
            "    vTextureCoord = aTextureCoord;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform int uFormat;\n" +
            "uniform sampler2D uSampleY;\n" +
            "uniform sampler2D uSampleU;\n" +
            "uniform sampler2D uSampleV;\n" +
            "void main() {\n" +
            "    if (uFormat == 0) {\n" +
            "        gl_FragColor = texture2D(uSampleY, vTextureCoord);\n" +
            "    } else {\n" +
            "        float y = 1.164 * (texture2D(uSampleY, vTextureCoord).r - 0.0625);\n" +
            "        float u = texture2D(uSampleU, vTextureCoord).r - 0.5;\n" +
            "        float v = texture2D(uSampleV, vTextureCoord).r - 0.5;\n" +
            "        gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n" +
            "    }\n" +
            "}\n";

    public int mPositionHandle;
    public int mTextureHandle;
    public int mMatrixHandle;
    public int mFormat;
    public int mSampleY;
    public int mSampleU;
    public int mSampleV;

    /**
     * Must run on the GL thread.
     */
    public VideoShader() {
        setProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        mMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMatrix");
        mFormat = GLES20.glGetUniformLocation(mProgram, "uFormat");
        mSampleY = GLES20.glGetUniformLocation(mProgram, "uSampleY");
        mSampleU = GLES20.glGetUniformLocation(mProgram, "uSampleU");
        mSampleV = GLES20.glGetUniformLocation(mProgram, "uSampleV");
    }

    public void use() {
        useProgram();
    }

    public void destroy() {
        GLES20.glDeleteProgram(mProgram);
        mProgram = 0;
    }
}
