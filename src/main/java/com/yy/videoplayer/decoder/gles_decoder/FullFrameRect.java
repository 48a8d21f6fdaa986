package com.yy.videoplayer.decoder.gles_decoder;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.yy.videoplayer.utils.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A quad filling the viewport, drawn with a Texture2dProgram.
 */
public class FullFrameRect {
    private static final float[] FULL_RECTANGLE_COORDS = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    private final FloatBuffer mVertexBuffer = floatBuffer(FULL_RECTANGLE_COORDS);
    private final FloatBuffer mTexBuffer = floatBuffer(TextureRotationUtil.FULL_RECTANGLE_TEX_COORDS);
    private final float[] mMvpMatrix = new float[16];
    private Texture2dProgram mProgram;

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
        Matrix.setIdentityM(mMvpMatrix, 0);
    }

    /**
     * texMatrix maps the quad's texture coordinates, (0,0) at its bottom left, into the textures.
     */
    public void drawFrame(int textureY, int textureU, int textureV, float[] texMatrix) {
        mProgram.draw(mMvpMatrix, mVertexBuffer, 2, 4, GLES20.GL_TRIANGLE_STRIP,
                mTexBuffer, texMatrix, textureY, textureU, textureV);
    }

    /**
     * doEglCleanup deletes the program too, which needs its context current.
     */
    public void release(boolean doEglCleanup) {
        if (mProgram != null) {
            if (doEglCleanup) {
                mProgram.release();
            }
            mProgram = null;
        }
    }

    static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
