package com.yy.videoplayer.utils;

import android.opengl.GLES20;

import java.nio.Buffer;

/**
 * A GL program built from two shader sources, with its inputs set by name; mProgram is 0 when the
 * program did not link. Every method must run on the thread whose GL context is current.
 */
public class GLShaderProgram {
    protected int mProgram = 0;

    public void setProgram(String vertexShader, String fragmentShader) {
        // A failed compile is only logged. The link then fails and mProgram is set to 0.
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, vs);
        GLES20.glAttachShader(mProgram, fs);
        GLES20.glLinkProgram(mProgram);
        int[] status = new int[1];
        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            YMFLog.error(this, "link program failed: " + GLES20.glGetProgramInfoLog(mProgram));
            // The failed program is deleted so it does not stay behind; 0 tells callers it is
            // unusable.
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
        // The program keeps its shaders while they are attached.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        // Logs any GL error left by the steps above; it does not stop on one.
        GLUtil.checkGlError("setProgram");
    }

    public void useProgram() {
        GLES20.glUseProgram(mProgram);
    }

    /**
     * Binds the texture on the unit and points the sampler uniform at that unit.
     */
    public void setUniformTexture(String name, int unit, int texture, int target) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(target, texture);
        // The location is looked up on every call. GL ignores a uniform call at location -1, the
        // value for a name the program lacks.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, name), unit);
    }

    public void setVertexAttribPointer(String name, int size, int type, boolean normalized, int stride, Buffer buffer) {
        int location = GLES20.glGetAttribLocation(mProgram, name);
        GLES20.glEnableVertexAttribArray(location);
        GLES20.glVertexAttribPointer(location, size, type, normalized, stride, buffer);
    }

    private int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            YMFLog.error(this, "compile shader failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        // Returned even on a failed compile, so setProgram can still attach it and delete it.
        return shader;
    }
}
