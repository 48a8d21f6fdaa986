package com.yy.videoplayer.decoder;

import com.yy.videoplayer.render.VideoRenderNotify;
import com.yy.videoplayer.utils.YMFLog;

import java.util.ArrayList;

/**
 * Loads the native engine library once and hands the views' notices to the engine.
 */
public class YYVideoLibMgr {
    private static final String LIBRARY_NAME = "videoengine";

    private static final YYVideoLibMgr sInstance = new YYVideoLibMgr();

    private boolean mLibraryLoaded = false;

    private YYVideoLibMgr() {
        try {
            System.loadLibrary(LIBRARY_NAME);
            mLibraryLoaded = true;
        } catch (Throwable t) {
            YMFLog.error(this, "[call] LoadLibarary failed, " + LIBRARY_NAME + " " + t.getMessage());
        }
    }

    public static YYVideoLibMgr instance() {
        return sInstance;
    }

    public boolean isLibraryLoaded() {
        return mLibraryLoaded;
    }

    public void onFirstFrameSeeNotify(long userGroupId, long streamId, long costMs) {
        if (!mLibraryLoaded) {
            YMFLog.error(this, "[call] LoadLibarary failed, YYVideoLibMgr.onFirstFrameSeeNotify");
            return;
        }
        try {
            nativeFirstFrameSeeNotify(userGroupId, streamId, costMs);
        } catch (UnsatisfiedLinkError e) {
            YMFLog.error(this, "[call] LoadLibarary failed, YYVideoLibMgr.onFirstFrameSeeNotify " + e.getMessage());
        }
    }

    public void onFirstFrameRenderNotify(long userGroupId, long streamId, long nowMs, long costMs, int frames) {
        if (!mLibraryLoaded) {
            YMFLog.error(this, "[call] LoadLibarary failed, YYVideoLibMgr.onFirstFrameRenderNotify");
            return;
        }
        try {
            nativeFirstFrameRenderNotify(userGroupId, streamId, nowMs, costMs, frames);
        } catch (UnsatisfiedLinkError e) {
            YMFLog.error(this, "[call] LoadLibarary failed, YYVideoLibMgr.onFirstFrameRenderNotify " + e.getMessage());
        }
    }

    public void onCoefficientOfVariationOfRenderInterval(long userGroupId, long streamId, long intervalMs, double coefficient) {
        if (!mLibraryLoaded) {
            YMFLog.error(this, "[call] LoadLibarary failed, YYVideoLibMgr.onCoefficientOfVariationOfRenderInterval");
            return;
        }
        try {
            nativeCoefficientOfVariationOfRenderInterval(userGroupId, streamId, intervalMs, coefficient);
        } catch (UnsatisfiedLinkError e) {
            YMFLog.error(this, "[call] LoadLibarary failed, YYVideoLibMgr.onCoefficientOfVariationOfRenderInterval " + e.getMessage());
        }
    }

    /**
     * The caller clears the list right after, so the entries are handed over, not the list.
     */
    public void onVideoRenderNotify(ArrayList<VideoRenderNotify> notifies) {
        if (!mLibraryLoaded) {
            YMFLog.error(this, "[call] LoadLibarary failed, YYVideoLibMgr.onVideoRenderNotify");
            return;
        }
        try {
            nativeVideoRenderNotify(notifies.toArray(new VideoRenderNotify[0]));
        } catch (UnsatisfiedLinkError e) {
            YMFLog.error(this, "[call] LoadLibarary failed, YYVideoLibMgr.onVideoRenderNotify " + e.getMessage());
        }
    }

    public void onDecodedFrameData(long streamId, int width, int height, byte[] data, int len, long pts) {
        if (!mLibraryLoaded) {
            YMFLog.error(this, "[call] LoadLibarary failed, YYVideoLibMgr.onDecodedFrameData");
            return;
        }
        try {
            nativeDecodedFrameData(streamId, width, height, data, len, pts);
        } catch (UnsatisfiedLinkError e) {
            YMFLog.error(this, "[call] LoadLibarary failed, YYVideoLibMgr.onDecodedFrameData " + e.getMessage());
        }
    }

    private native void nativeFirstFrameSeeNotify(long userGroupId, long streamId, long costMs);

    private native void nativeFirstFrameRenderNotify(long userGroupId, long streamId, long nowMs, long costMs, int frames);

    private native void nativeCoefficientOfVariationOfRenderInterval(long userGroupId, long streamId, long intervalMs, double coefficient);

    private native void nativeVideoRenderNotify(VideoRenderNotify[] notifies);

    private native void nativeDecodedFrameData(long streamId, int width, int height, byte[] data, int len, long pts);
}
