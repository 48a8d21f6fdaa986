/*
 * Builds a GL program whose vertex shader transforms positions by an MVP matrix and texture
 * coordinates by a texture matrix, and whose fragment shader reads three single-channel textures
 * and combines them into RGB. The constructor links the program through setProgram and caches
 * every uniform and attribute location once. draw binds the textures to units 0 to 2, loads both
 * matrices, points the attributes at the caller's buffers and draws, then undoes that binding. The
 * same GL context must be current for construction, draw and release.
 */
package com.yy.videoplayer.decoder.gles_decoder;

import android.opengl.GLES20;

import com.yy.videoplayer.utils.GLShaderProgram;
import com.yy.videoplayer.utils.YMFLog;

import java.nio.FloatBuffer;

/**
 * The GL program that draws a picture held as three luminance textures, Y, U and V, converting
 * to RGB (BT.601, limited range).
 */
public class Texture2dProgram extends GLShaderProgram {
    private static final String TAG = "Texture2dProgram";

    /**
     * The constructor uses this value only in its error and log messages; it always builds the YUV
     * shader pair.
     */
    public enum ProgramType {
        TEXTURE_YUV
    }

    /**
     * The texture coordinate is multiplied as a vec4 by uTexMatrix before its xy is kept, so a
     * flip or crop applies per vertex, before interpolation.
     */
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

    /**
     * The red channel of a luminance texture holds the byte scaled to 0..1; subtracting 0.5
     * centres U and V on zero, so chroma samples of 0.5 give a grey of y in all three channels.
     */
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

    private int muMVPMatrixLoc;
    private int muTexMatrixLoc;
    private int maPositionLoc;
    private int maTextureCoordLoc;
    /**
     * Sampler locations in Y, U, V order, matching the texture unit each gets in draw.
     */
    private int[] mSamplerLocs = new int[3];

    /**
     * Needs a current EGL context; throws when the program cannot be built.
     */
    public Texture2dProgram(ProgramType programType) {
        setProgram(VERTEX_SHADER, FRAGMENT_SHADER_YUV);
        // setProgram leaves mProgram at 0 when linking fails.
        if (mProgram == 0) {
            throw new RuntimeException("Unable to create program " + programType);
        }
        // A name the linker dropped gives location -1, and GL ignores uniform calls at -1.
        muMVPMatrixLoc = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        muTexMatrixLoc = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
        maPositionLoc = GLES20.glGetAttribLocation(mProgram, "aPosition");
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        mSamplerLocs[0] = GLES20.glGetUniformLocation(mProgram, "sTextureY");
        mSamplerLocs[1] = GLES20.glGetUniformLocation(mProgram, "sTextureU");
        mSamplerLocs[2] = GLES20.glGetUniformLocation(mProgram, "sTextureV");
        YMFLog.info(TAG, "Created program " + mProgram + " (" + programType + ")");
    }

    /**
     * Draws vertexCount vertices (coordsPerVertex floats each, with 2 texture floats each) in
     * drawMode, the positions through mvpMatrix and the texture coordinates through texMatrix.
     */
    public void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int coordsPerVertex, int vertexCount, int drawMode,
                     FloatBuffer texBuffer, float[] texMatrix, int textureY, int textureU, int textureV) {
        // The program must be current before the glUniform calls, which act on the program in use.
        GLES20.glUseProgram(mProgram);

        int[] textures = {textureY, textureU, textureV};
        for (int i = 0; i < textures.length; i++) {
            // The sampler is set to the unit index i, not to the texture name, so Y reads unit 0,
            // U unit 1 and V unit 2.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            GLES20.glUniform1i(mSamplerLocs[i], i);
        }

        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);

        GLES20.glEnableVertexAttribArray(maPositionLoc);
        // The stride is in bytes at 4 per float; with 3 coordinates a vertex it is 12. Both
        // buffers are read from their current position.
        GLES20.glVertexAttribPointer(maPositionLoc, coordsPerVertex, GLES20.GL_FLOAT, false, coordsPerVertex * 4, vertexBuffer);
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 2 * 4, texBuffer);

        // vertexCount counts vertices, not floats, and drawing starts at vertex 0.
        GLES20.glDrawArrays(drawMode, 0, vertexCount);

        // Other draws on this context would otherwise still see these arrays enabled and pointing
        // at the caller's buffers.
        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        // Unbinding in reverse order leaves GL_TEXTURE0 as the active unit.
        for (int i = textures.length - 1; i >= 0; i--) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        GLES20.glUseProgram(0);
    }

    public void release() {
        YMFLog.info(TAG, "deleting program " + mProgram);
        GLES20.glDeleteProgram(mProgram);
        // After this, mProgram no longer names a program, so draw must not be called again.
        mProgram = -1;
    }
}
