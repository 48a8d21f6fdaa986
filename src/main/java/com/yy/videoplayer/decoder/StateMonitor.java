package com.yy.videoplayer.decoder;

import com.yy.videoplayer.videoview.VideoPosition;

public class StateMonitor {
    private static final StateMonitor sInstance = new StateMonitor();

    public static StateMonitor instance() {
        return sInstance;
    }

    public static void NotifyAddView(long streamId, int index, VideoConstant.ViewType viewType, String tag) {
    }

    public static void NotifyRemoveView(long streamId) {
    }

    public static void NotifyRenderFrameRate(long streamId, int frameRate) {
    }

    public static void NotifyRenderLostRate(long streamId, float lostRate) {
    }

    public static void NotifyPts(long streamId, long pts) {
    }

    public static void NotifyClearPts(long streamId) {
    }

    public static void NotifyFirstFrameRendered(long streamId, long tick) {
    }

    public static void NotifyMultiVideoOriginPosition(VideoPosition[] positions, VideoPosition background) {
    }

    public static void NotifyMultiVideoSurfaceChangePosition(VideoPosition[] positions, VideoPosition background) {
    }
}
