package com.yy.videoplayer.opengles;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.yy.videoplayer.decoder.gles_decoder.FullFrameRect;
import com.yy.videoplayer.decoder.gles_decoder.Texture2dProgram;
import com.yy.videoplayer.utils.YMFLog;

import java.nio.ByteBuffer;

/**
 * Draws I420 pictures over the whole viewport: prepareInputImageData uploads the Y, U and V
 * planes of a YMFImageBuffer into three luminance textures, render draws them. Runs on the GL
 * thread, with its context current from construction to release.
 */
public class YMFRender implements IRender {
    private static final String TAG = "YMFRender";

    private FullFrameRect mFullFrameRect;
    private int[] mTextures = new int[3];
    /**
     * -1 matches no real size, so the first upload always allocates texture storage.
     */
    private int mTextureWidth = -1;
    private int mTextureHeight = -1;
    /**
     * Rows are uploaded top row first, so the picture's top is at texture v = 0: flip v.
     */
    private final float[] mTexMatrix = new float[16];

    public YMFRender(int format) {
        // Creating the program here needs the GL context current on this thread.
        mFullFrameRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_YUV));
        GLES20.glGenTextures(mTextures.length, mTextures, 0);
        for (int texture : mTextures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            // Linear filtering with no mipmaps and clamp-to-edge wrapping lets GLES 2.0 sample
            // textures whose sides are not powers of two.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        Matrix.setIdentityM(mTexMatrix, 0);
        // Scaling first, then translating, maps (u, v) to (u, 1 - v): v = 0 goes to 1 and v = 1
        // goes to 0.
        Matrix.translateM(mTexMatrix, 0, 0f, 1f, 0f);
        Matrix.scaleM(mTexMatrix, 0, 1f, -1f, 1f);
        YMFLog.info(TAG, "YMFRender format " + format);
    }

    @Override
    public void release() {
        GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
        mTextureWidth = -1;
        mTextureHeight = -1;
        if (mFullFrameRect != null) {
            mFullFrameRect.release(true);
            mFullFrameRect = null;
        }
    }

    /**
     * False when the buffer holds no data. The planes follow each other with no padding: Y of
     * width x height, then U and V of ((width + 1) / 2) x ((height + 1) / 2).
     */
    @Override
    public boolean prepareInputImageData(YMFImageBuffer imageBuffer) {
        if (imageBuffer == null || imageBuffer.mData == null) {
            return false;
        }
        int width = imageBuffer.mWidth;
        int height = imageBuffer.mHeight;
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        // A new size needs glTexImage2D to reallocate. The same size reuses the storage through
        // glTexSubImage2D.
        boolean sizeChanged = width != mTextureWidth || height != mTextureHeight;
        // Rows are 1 byte a pixel and not padded to 4.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        uploadPlane(mTextures[0], imageBuffer.mData, 0, width, height, sizeChanged);
        // For a 4 x 2 picture, Y takes bytes 0-7, U starts at 8 (2 x 1 bytes) and V starts at 10.
        uploadPlane(mTextures[1], imageBuffer.mData, width * height, chromaWidth, chromaHeight, sizeChanged);
        uploadPlane(mTextures[2], imageBuffer.mData, width * height + chromaWidth * chromaHeight, chromaWidth, chromaHeight, sizeChanged);
        // The size is recorded only after all three planes are uploaded.
        mTextureWidth = width;
        mTextureHeight = height;
        return true;
    }

    @Override
    public void render() {
        mFullFrameRect.drawFrame(mTextures[0], mTextures[1], mTextures[2], mTexMatrix);
    }

    private void uploadPlane(int texture, ByteBuffer data, int offset, int width, int height, boolean allocate) {
        // The duplicate shares the bytes but has its own position, so the caller's buffer position
        // is left as it was.
        ByteBuffer plane = data.duplicate();
        plane.position(offset);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        if (allocate) {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
        } else {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
        }
    }
}
