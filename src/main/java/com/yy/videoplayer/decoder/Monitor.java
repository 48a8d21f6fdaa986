package com.yy.videoplayer.decoder;

import android.opengl.GLES20;

import com.yy.videoplayer.render.YYRenderFrameBuffer;
import com.yy.videoplayer.videoview.YSpVideoView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The quad the camera looks at. It spans bottom..top on both axes at depth z, as the camera's
 * near plane does, so the whole quad fills the viewport; the picture is drawn in the part of it
 * that the frame's size, the scale mode and the orientation give. Every method that calls GL must
 * run on the GL thread.
 */
public class Monitor {
    // Screen corners clockwise from the top-left, as indexes of the strip's vertices (bottom-left,
    // bottom-right, top-left, top-right).
    private static final int[] CLOCKWISE_CORNERS = {2, 3, 1, 0};

    private float mTop;
    private float mBottom;
    private float mZ;

    // The viewport the quad fills: the surface, or a slot of a multi-video renderer.
    private int mViewWidth = 0;
    private int mViewHeight = 0;
    private int mFrameWidth = 0;
    private int mFrameHeight = 0;
    private int mPixWidth = 0;
    private VideoConstant.ScaleMode mScaleMode = VideoConstant.ScaleMode.AspectFit;
    private YSpVideoView.OrientationType mOrientationType = YSpVideoView.OrientationType.Normal;
    private int mRotateAngle = 0;
    private boolean mNeedUpdate = false;

    // The picture's region in the viewport, in pixels from its bottom-left corner.
    VideoSizeUtils.Size mRegion = new VideoSizeUtils.Size();
    // x, y, z of the strip's four vertices.
    float[] mVertices = new float[12];
    // The picture's point each vertex shows: s across, t down from the first row.
    float[] mTexCoords = new float[8];

    private FloatBuffer mVertexBuffer = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private FloatBuffer mTexCoordBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    // Y (or RGB), U and V.
    private int[] mTextures = new int[3];

    /**
     * Must run on the GL thread with a context current. The textures get no storage until the
     * first upload.
     */
    public Monitor(int positionHandle, int textureHandle, float top, float bottom, float z) {
        mTop = top;
        mBottom = bottom;
        mZ = z;
        // Always three textures; RGB frames use only the first.
        GLES20.glGenTextures(3, mTextures, 0);
        for (int texture : mTextures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glEnableVertexAttribArray(textureHandle);
    }

    /**
     * The surface's size: the viewport becomes the whole surface. Comes before any draw.
     */
    public synchronized void setSize(int width, int height, VideoConstant.ScaleMode scaleMode) {
        // The viewport is set only here; for a slot of a multi-video renderer, the renderer sets
        // it.
        GLES20.glViewport(0, 0, width, height);
        mViewWidth = width;
        mViewHeight = height;
        mScaleMode = scaleMode;
        updateRegion();
    }

    /**
     * The picture turns clockwise by rotateAngle (0, 90, 180 or 270) when orientationType is Force,
     * or Auto with a portrait frame in a landscape viewport or the reverse; Normal never turns it.
     * The region changes now when adjustImmediately, else with the next frame's size.
     */
    public synchronized void setOrientation(YSpVideoView.OrientationType orientationType, int rotateAngle, boolean adjustImmediately) {
        // Calls no GL, so it may run off the GL thread; the lock keeps the region from changing
        // during a draw.
        mOrientationType = orientationType;
        mRotateAngle = rotateAngle;
        // Forces the next updateRenderSizeIfNeed to recompute even when no size changed.
        mNeedUpdate = true;
        if (adjustImmediately) {
            updateRegion();
        }
    }

    /**
     * Chooses the shader's sampling: one RGB texture for the RGB formats, three planes otherwise.
     */
    public void setRenderFormat(int formatHandle, int frameFormat) {
        boolean rgb = frameFormat == YYRenderFrameBuffer.FORMAT_RGB || frameFormat == YYRenderFrameBuffer.FORMAT_RGB565;
        // 0 samples one RGB texture and 1 samples three planes; the shader reads these values.
        GLES20.glUniform1i(formatHandle, rgb ? 0 : 1);
    }

    /**
     * pixWidth is the width of the uploaded rows; the columns past width are cropped off.
     */
    public synchronized void updateRenderSizeIfNeed(int width, int height, int pixWidth, VideoConstant.ScaleMode scaleMode) {
        if (mNeedUpdate || width != mFrameWidth || height != mFrameHeight || pixWidth != mPixWidth || scaleMode != mScaleMode) {
            mFrameWidth = width;
            mFrameHeight = height;
            mPixWidth = pixWidth;
            mScaleMode = scaleMode;
            updateRegion();
        }
    }

    /**
     * The viewport is the slot the renderer set; a slot's frame has no padding.
     */
    public synchronized void updateRenderSizeIfNeedMultiVideo(int frameWidth, int frameHeight, int slotWidth, int slotHeight, VideoConstant.ScaleMode scaleMode) {
        if (slotWidth != mViewWidth || slotHeight != mViewHeight) {
            mViewWidth = slotWidth;
            mViewHeight = slotHeight;
            mNeedUpdate = true;
        }
        // Passing frameWidth as pixWidth makes the crop factor 1.
        updateRenderSizeIfNeed(frameWidth, frameHeight, frameWidth, scaleMode);
    }

    public void updateAsRGB(int width, int height, int glType, ByteBuffer data) {
        upload(mTextures[0], GLES20.GL_RGB, width, height, glType, plane(data, 0));
    }

    /**
     * Uploads the three planes of the frame buffer from their offsets.
     */
    public void updateAsYUV(YYRenderFrameBuffer frameBuffer) {
        ByteBuffer frame = frameBuffer.getFrame();
        upload(mTextures[0], GLES20.GL_LUMINANCE, frameBuffer.getWidthY(), frameBuffer.getHeightY(), GLES20.GL_UNSIGNED_BYTE, plane(frame, frameBuffer.getOffsetY()));
        upload(mTextures[1], GLES20.GL_LUMINANCE, frameBuffer.getWidthUV(), frameBuffer.getHeightUV(), GLES20.GL_UNSIGNED_BYTE, plane(frame, frameBuffer.getOffsetU()));
        upload(mTextures[2], GLES20.GL_LUMINANCE, frameBuffer.getWidthUV(), frameBuffer.getHeightUV(), GLES20.GL_UNSIGNED_BYTE, plane(frame, frameBuffer.getOffsetV()));
    }

    /**
     * Draws the quad with the textures last uploaded; the program must be in use.
     */
    public synchronized void refresh(int positionHandle, int textureHandle, int sampleY, int sampleU, int sampleV) {
        int[] samplers = {sampleY, sampleU, sampleV};
        // Texture unit i holds plane i, and sampler i reads unit i.
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
            GLES20.glUniform1i(samplers[i], i);
        }
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
        GLES20.glVertexAttribPointer(textureHandle, 2, GLES20.GL_FLOAT, false, 0, mTexCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public void destroy(int positionHandle, int textureHandle) {
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(textureHandle);
        GLES20.glDeleteTextures(3, mTextures, 0);
    }

    private static ByteBuffer plane(ByteBuffer frame, int offset) {
        // duplicate shares the bytes but has its own position, so the caller's buffer is not
        // moved.
        ByteBuffer plane = frame.duplicate();
        plane.position(offset);
        return plane;
    }

    private static void upload(int texture, int format, int width, int height, int glType, ByteBuffer data) {
        // Uploads use unit 0; refresh rebinds all three units before drawing.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Alignment 1 reads tightly packed rows of any width, such as 162-byte chroma rows.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format, glType, data);
    }

    private void updateRegion() {
        mNeedUpdate = false;
        boolean turn = mOrientationType == YSpVideoView.OrientationType.Force
                || (mOrientationType == YSpVideoView.OrientationType.Auto
                    && (mFrameWidth < mFrameHeight) != (mViewWidth < mViewHeight));
        // Normalises any angle to quarter turns: -90 gives (-1 + 4) % 4 = 3 and 450 gives 1.
        // Angles between quarters truncate toward 0.
        int quarters = turn ? (mRotateAngle / 90 % 4 + 4) % 4 : 0;
        boolean swap = quarters % 2 == 1;
        // After a quarter turn, the frame is fitted with its sides swapped.
        mRegion = VideoSizeUtils.CalcFitSize(swap ? mFrameHeight : mFrameWidth, swap ? mFrameWidth : mFrameHeight,
                mViewWidth, mViewHeight, mScaleMode);

        float span = mTop - mBottom;
        // Pixels map linearly onto bottom..top. With a span of 2 from -1, a 320-wide viewport and
        // region x 40, left = -1 + 2*40/320 = -0.75.
        float left = mBottom + span * mRegion.x / mViewWidth;
        float right = mBottom + span * (mRegion.x + mRegion.width) / mViewWidth;
        float bottom = mBottom + span * mRegion.y / mViewHeight;
        float top = mBottom + span * (mRegion.y + mRegion.height) / mViewHeight;
        mVertices = new float[] {left, bottom, mZ, right, bottom, mZ, left, top, mZ, right, top, mZ};

        // The picture's corners clockwise from its top-left; the crop drops the rows' padding.
        float s = mPixWidth > 0 ? (float) mFrameWidth / mPixWidth : 1.0f;
        float[][] corners = {{0.0f, 0.0f}, {s, 0.0f}, {s, 1.0f}, {0.0f, 1.0f}};
        for (int i = 0; i < 4; i++) {
            // Picture corner i lands on screen corner i + quarters, which turns it clockwise:
            // after one quarter its top-left shows at the screen's top-right.
            int vertex = CLOCKWISE_CORNERS[(i + quarters) % 4];
            mTexCoords[vertex * 2] = corners[i][0];
            mTexCoords[vertex * 2 + 1] = corners[i][1];
        }
        // Both arrays are full length, so put overwrites everything; position goes back to 0 for
        // glVertexAttribPointer.
        mVertexBuffer.put(mVertices).position(0);
        mTexCoordBuffer.put(mTexCoords).position(0);
    }
}
