package com.yy.videoplayer.decoder;

import com.yy.videoplayer.render.VideoRenderNotify;

import java.util.ArrayList;

public class YYVideoLibMgr {
    private static final YYVideoLibMgr sInstance = new YYVideoLibMgr();

    public static YYVideoLibMgr instance() {
        return sInstance;
    }

    public boolean isLibraryLoaded() {
        return false;
    }

    public void onFirstFrameSeeNotify(long userGroupId, long streamId, long costMs) {
    }

    public void onFirstFrameRenderNotify(long userGroupId, long streamId, long nowMs, long costMs, int frames) {
    }

    public void onCoefficientOfVariationOfRenderInterval(long userGroupId, long streamId, long intervalMs, double coefficient) {
    }

    public void onVideoRenderNotify(ArrayList<VideoRenderNotify> notifies) {
    }

    public void onDecodedFrameData(long streamId, int width, int height, byte[] data, int len, long pts) {
    }
}
