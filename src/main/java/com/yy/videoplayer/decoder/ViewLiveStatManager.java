package com.yy.videoplayer.decoder;

import com.yy.videoplayer.stat.VideoPlayerDataStat.AudienceHiidoStatInfoKey;
import com.yy.videoplayer.utils.YMFLog;

import java.util.HashMap;

/**
 * What the views report for the audience statistics: the kind of the view that last reported an
 * event (the events themselves are only logged), and how many frames were taken, drawn or missing
 * since the last clear().
 */
public class ViewLiveStatManager {
    private static final String TAG = "ViewLiveStatManager";

    private static final ViewLiveStatManager sInstance = new ViewLiveStatManager();

    /**
     * Keys of the frame counts in getLiveStatContent.
     */
    public static final String FrameTakenCount = "dr48";
    public static final String FrameDrawnCount = "dr49";
    public static final String NoFrameCount = "dr50";

    private int mViewKind = -1;
    private long mFrameTakenCount = 0;
    private long mFrameDrawnCount = 0;
    private long mNoFrameCount = 0;

    public static class StatVideoHeaderInfo {
        public int width;
        public int height;

        public StatVideoHeaderInfo(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static ViewLiveStatManager getInstace() {
        return sInstance;
    }

    public void notifyEventTime(int event, int viewKind) {
        notifyEventTime(event, viewKind, null);
    }

    public synchronized void notifyEventTime(int event, int viewKind, StatVideoHeaderInfo info) {
        mViewKind = viewKind;
        YMFLog.info(TAG, "event " + event + ", view kind " + viewKind
                + (info != null ? ", video " + info.width + "x" + info.height : ""));
    }

    public synchronized void reportFrameEvent(int event) {
        if (event == 0) {
            mFrameTakenCount++;
        } else if (event == 1) {
            mFrameDrawnCount++;
        }
    }

    public synchronized void reportDecError(int error) {
        mNoFrameCount++;
    }

    public synchronized HashMap<String, Object> getLiveStatContent() {
        HashMap<String, Object> content = new HashMap<String, Object>();
        if (mViewKind != -1) {
            content.put(AudienceHiidoStatInfoKey.ViewType, mViewKind);
        }
        content.put(FrameTakenCount, mFrameTakenCount);
        content.put(FrameDrawnCount, mFrameDrawnCount);
        content.put(NoFrameCount, mNoFrameCount);
        return content;
    }

    /**
     * Starts a new period: the counts are forgotten, the view kind is kept.
     */
    public synchronized void clear() {
        mFrameTakenCount = 0;
        mFrameDrawnCount = 0;
        mNoFrameCount = 0;
    }
}
