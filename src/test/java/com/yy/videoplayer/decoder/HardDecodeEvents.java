package com.yy.videoplayer.decoder;

import static org.junit.Assert.assertEquals;

import com.yy.videoplayer.videoview.IVideoInfoCallback;
import com.yy.videoplayer.videoview.YspVideoViewInfo;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** What a play listener and a video info callback heard, in order; and polling for the hard-decode tests. */
public class HardDecodeEvents extends CopyOnWriteArrayList<String> implements PlayNotify.PlayListner, IVideoInfoCallback {
    /**
     * Every callback appends one line in arrival order, so toString reads like "[size 320x180, pts
     * 1]". The copy-on-write list lets a test thread read it while callbacks add from other
     * threads.
     */
    public void onVideoPlayStart(long userGroupId, long streamId) { add("start " + streamId); }
    public void onVideoPlayEnd(long userGroupId, long streamId) { add("end " + streamId); }
    public void onUpdatePts(long streamId, long pts) { add("pts " + pts); }
    public void onUpdateVideoSizeChanged(long streamId, int width, int height) { add("size " + width + "x" + height); }

    /**
     * Null when there is no info, so await(null, ...) can wait for the info to go away. Otherwise
     * the format is "x,y widthxheight".
     */
    public static String region(YspVideoViewInfo info) {
        return info == null ? null : info.viewX + "," + info.viewY + " " + info.width + "x" + info.height;
    }

    /** Polls for up to 10 s until actual gives expected, then asserts it. */
    public static void await(Object expected, Callable<Object> actual) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        Object got;
        // actual is called at least once even past the deadline, and the last value it gave is the
        // one asserted, so a timeout fails showing the latest value.
        while (!Objects.equals(expected, got = actual.call()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(expected, got);
    }
}
