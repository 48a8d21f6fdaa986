package com.yy.videoplayer.decoder;

import com.yy.videoplayer.render.YYRenderFrameBuffer;
import com.yy.videoplayer.videoview.YSpVideoView;

import java.nio.ByteBuffer;

public class Monitor {
    public Monitor(int positionHandle, int textureHandle, float top, float bottom, float z) {
    }

    public void setSize(int width, int height, VideoConstant.ScaleMode scaleMode) {
    }

    public void setOrientation(YSpVideoView.OrientationType orientationType, int rotateAngle, boolean adjustImmediately) {
    }

    public void setRenderFormat(int formatHandle, int frameFormat) {
    }

    public void updateRenderSizeIfNeed(int width, int height, int pixWidth, VideoConstant.ScaleMode scaleMode) {
    }

    public void updateRenderSizeIfNeedMultiVideo(int frameWidth, int frameHeight, int slotWidth, int slotHeight, VideoConstant.ScaleMode scaleMode) {
    }

    public void updateAsRGB(int width, int height, int glType, ByteBuffer data) {
    }

    public void updateAsYUV(YYRenderFrameBuffer frameBuffer) {
    }

    public void refresh(int positionHandle, int textureHandle, int sampleY, int sampleU, int sampleV) {
    }

    public void destroy(int positionHandle, int textureHandle) {
    }
}
