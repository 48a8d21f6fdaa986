package com.yy.videoplayer.decoder;

import com.yy.videoplayer.stat.VideoDataStatHelper;
import com.yy.videoplayer.stat.VideoPlayerDataStat;
import com.yy.videoplayer.utils.YMFLog;
import com.yy.videoplayer.videoview.VideoPosition;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Where the views report what they draw: keeps which view shows which stream and hands render
 * frame rates, lost rates and pts to the audience statistics in stat/.
 */
public class StateMonitor {
    private static final String TAG = "StateMonitor";

    private static final StateMonitor sInstance = new StateMonitor();

    private static ConcurrentHashMap<Long, String> mViews = new ConcurrentHashMap<Long, String>();

    public static StateMonitor instance() {
        return sInstance;
    }

    public static void NotifyAddView(long streamId, int index, VideoConstant.ViewType viewType, String tag) {
        String view = tag + " " + viewType + " index " + index;
        mViews.put(streamId, view);
        YMFLog.info(TAG, "add view, streamId " + streamId + ": " + view);
    }

    public static void NotifyRemoveView(long streamId) {
        String view = mViews.remove(streamId);
        YMFLog.info(TAG, "remove view, streamId " + streamId + ": " + view);
    }

    public static void NotifyRenderFrameRate(long streamId, int frameRate) {
        VideoPlayerDataStat.getInstance().putRenderFrameRateToStat(streamId, frameRate);
    }

    public static void NotifyRenderLostRate(long streamId, float lostRate) {
        VideoPlayerDataStat.getInstance().putLostRenderFrameToStat(streamId, lostRate);
    }

    public static void NotifyPts(long streamId, long pts) {
        VideoDataStatHelper.addPtsToList(streamId, pts);
        VideoPlayerDataStat.getInstance().putVideoRenderPtsStatistics(streamId, pts, false);
    }

    /**
     * The pts windows are flushed and cleared by YYRenderFrameBuffer.unLinkFromStream, which every
     * view calls next to this one: a second flush here would overwrite the stream's windows with an
     * empty result.
     */
    public static void NotifyClearPts(long streamId) {
        VideoDataStatHelper.clearPtsTimes(streamId);
    }

    public static void NotifyFirstFrameRendered(long streamId, long tick) {
        YMFLog.info(TAG, "first frame rendered, streamId " + streamId + " tick " + tick);
    }

    public static void NotifyMultiVideoOriginPosition(VideoPosition[] positions, VideoPosition background) {
        YMFLog.info(TAG, "multi video origin positions " + describe(positions) + " background " + describe(background));
    }

    public static void NotifyMultiVideoSurfaceChangePosition(VideoPosition[] positions, VideoPosition background) {
        YMFLog.info(TAG, "multi video positions " + describe(positions) + " background " + describe(background));
    }

    private static String describe(VideoPosition... positions) {
        StringBuilder builder = new StringBuilder();
        if (positions != null) {
            for (VideoPosition p : positions) {
                if (p != null) {
                    builder.append("[").append(p.mIndex).append(": ").append(p.mX).append(",").append(p.mY)
                            .append(" ").append(p.mWidth).append("x").append(p.mHeight).append("]");
                }
            }
        }
        return builder.toString();
    }
}
