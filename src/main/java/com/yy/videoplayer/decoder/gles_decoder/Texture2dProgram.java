package com.yy.videoplayer.decoder.gles_decoder;

import android.opengl.GLES20;

import com.yy.videoplayer.utils.YMFLog;

import java.nio.FloatBuffer;

/**
 * The GL program that draws a picture held as three luminance textures, Y, U and V, converting
 * to RGB (BT.601, limited range).
 */
public class Texture2dProgram {
    private static final String TAG = "Texture2dProgram";

    public enum ProgramType {
        TEXTURE_YUV
    }

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_YUV =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTextureY;\n" +
            "uniform sampler2D sTextureU;\n" +
            "uniform sampler2D sTextureV;\n" +
            "void main() {\n" +
            "    float y = 1.164 * (texture2D(sTextureY, vTextureCoord).r - 0.0625);\n" +
            "    float u = texture2D(sTextureU, vTextureCoord).r - 0.5;\n" +
            "    float v = texture2D(sTextureV, vTextureCoord).r - 0.5;\n" +
            "    gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n" +
            "}\n";

    private int mProgramHandle;
    private int muMVPMatrixLoc;
    private int muTexMatrixLoc;
    private int maPositionLoc;
    private int maTextureCoordLoc;
    private int[] mSamplerLocs = new int[3];

    /**
     * Needs a current EGL context; throws when the program cannot be built.
     */
    public Texture2dProgram(ProgramType programType) {
        mProgramHandle = createProgram(VERTEX_SHADER, FRAGMENT_SHADER_YUV);
        if (mProgramHandle == 0) {
            throw new RuntimeException("Unable to create program " + programType);
        }
        muMVPMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uMVPMatrix");
        muTexMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTexMatrix");
        maPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgramHandle, "aTextureCoord");
        mSamplerLocs[0] = GLES20.glGetUniformLocation(mProgramHandle, "sTextureY");
        mSamplerLocs[1] = GLES20.glGetUniformLocation(mProgramHandle, "sTextureU");
        mSamplerLocs[2] = GLES20.glGetUniformLocation(mProgramHandle, "sTextureV");
        YMFLog.info(TAG, "Created program " + mProgramHandle + " (" + programType + ")");
    }

    /**
     * Draws vertexCount vertices (coordsPerVertex floats each, with 2 texture floats each) in
     * drawMode, the positions through mvpMatrix and the texture coordinates through texMatrix.
     */
    public void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int coordsPerVertex, int vertexCount, int drawMode,
                     FloatBuffer texBuffer, float[] texMatrix, int textureY, int textureU, int textureV) {
        GLES20.glUseProgram(mProgramHandle);

        int[] textures = {textureY, textureU, textureV};
        for (int i = 0; i < textures.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            GLES20.glUniform1i(mSamplerLocs[i], i);
        }

        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);

        GLES20.glEnableVertexAttribArray(maPositionLoc);
        GLES20.glVertexAttribPointer(maPositionLoc, coordsPerVertex, GLES20.GL_FLOAT, false, coordsPerVertex * 4, vertexBuffer);
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 2 * 4, texBuffer);

        GLES20.glDrawArrays(drawMode, 0, vertexCount);

        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        for (int i = textures.length - 1; i >= 0; i--) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        GLES20.glUseProgram(0);
    }

    public void release() {
        YMFLog.info(TAG, "deleting program " + mProgramHandle);
        GLES20.glDeleteProgram(mProgramHandle);
        mProgramHandle = -1;
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                YMFLog.error(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        // The program keeps the shaders it links; they go with it.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    private static int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            YMFLog.error(TAG, "Could not compile shader " + shaderType + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }
}
