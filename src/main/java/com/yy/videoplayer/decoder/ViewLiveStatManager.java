package com.yy.videoplayer.decoder;

import com.yy.videoplayer.stat.VideoPlayerDataStat.AudienceHiidoStatInfoKey;
import com.yy.videoplayer.utils.YMFLog;

import java.util.HashMap;

/**
 * What the views report for the audience statistics: when a stream was linked (event 0), when its
 * first frame's data arrived (2) and was shown (3), when it was unlinked (4, only logged), and how
 * many frames were taken, drawn or missing since the last clear().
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

    private static final int EVENT_LINK = 0;
    private static final int EVENT_FIRST_DATA = 2;
    private static final int EVENT_FIRST_SHOWN = 3;

    private int mViewKind = -1;
    private long mLinkTime = 0;
    private long mFirstDataTime = 0;
    private long mFirstShownTime = 0;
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
        long now = System.currentTimeMillis();
        mViewKind = viewKind;
        switch (event) {
            case EVENT_LINK:
                mLinkTime = now;
                mFirstDataTime = 0;
                mFirstShownTime = 0;
                break;
            case EVENT_FIRST_DATA:
                mFirstDataTime = now;
                break;
            case EVENT_FIRST_SHOWN:
                mFirstShownTime = now;
                break;
        }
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
        if (mLinkTime != 0 && mFirstDataTime != 0) {
            content.put(AudienceHiidoStatInfoKey.DecodeCreate2Arrive, mFirstDataTime - mLinkTime);
        }
        if (mFirstDataTime != 0 && mFirstShownTime != 0) {
            content.put(AudienceHiidoStatInfoKey.Decode2Render, mFirstShownTime - mFirstDataTime);
        }
        content.put(FrameTakenCount, mFrameTakenCount);
        content.put(FrameDrawnCount, mFrameDrawnCount);
        content.put(NoFrameCount, mNoFrameCount);
        return content;
    }

    /**
     * Starts a new period: the event times and counts are forgotten, the view kind is kept.
     */
    public synchronized void clear() {
        mLinkTime = 0;
        mFirstDataTime = 0;
        mFirstShownTime = 0;
        mFrameTakenCount = 0;
        mFrameDrawnCount = 0;
        mNoFrameCount = 0;
    }
}
