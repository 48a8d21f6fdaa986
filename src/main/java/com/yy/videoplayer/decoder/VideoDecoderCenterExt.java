package com.yy.videoplayer.decoder;

import com.yy.videoplayer.utils.YMFLog;
import com.yy.videoplayer.videoview.YLightweightVideoViewExt;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Keeps, per stream, the view linked to it (weakly) and the decoder staff of a hard-decoded
 * stream, and brings the two together whichever comes first.
 */
public class VideoDecoderCenterExt {
    private static final String TAG = "VideoDecoderCenterExt";
    private static final Object sLock = new Object();
    private static final HashMap<Long, WeakReference<YLightweightVideoViewExt>> sViews =
            new HashMap<Long, WeakReference<YLightweightVideoViewExt>>();
    private static final HashMap<Long, HardDecodeWay> sDecoderStaffs = new HashMap<Long, HardDecodeWay>();

    public static void Link(long streamId, YLightweightVideoViewExt view) {
        synchronized (sLock) {
            sViews.put(streamId, new WeakReference<YLightweightVideoViewExt>(view));
        }
    }

    public static void Unlink(long streamId) {
        synchronized (sLock) {
            sViews.remove(streamId);
        }
    }

    public static HardDecodeWay getDecoderStaff(long streamId) {
        synchronized (sLock) {
            return sDecoderStaffs.get(streamId);
        }
    }

    /**
     * Called by the engine when it starts hard-decoding a stream: creates the stream's staff and
     * hands it to a view already linked to the stream.
     */
    public static void StartDecoder(long userGroupId, long streamId) {
        YMFLog.info(TAG, "[Decoder]StartDecoder userGroupId " + userGroupId + " streamId " + streamId);
        HardDecodeWay hardDecodeWay = new HardDecodeWay(userGroupId, streamId);
        YLightweightVideoViewExt view = null;
        synchronized (sLock) {
            sDecoderStaffs.put(streamId, hardDecodeWay);
            WeakReference<YLightweightVideoViewExt> weakView = sViews.get(streamId);
            if (weakView != null) {
                view = weakView.get();
            }
        }
        // Outside the lock: the view takes its own locks and asks for the staff again.
        if (view != null) {
            view.HoldDecoderStaff();
        }
    }

    /**
     * Called by the engine when it stops hard-decoding a stream.
     */
    public static void StopDecoder(long streamId) {
        YMFLog.info(TAG, "[Decoder]StopDecoder streamId " + streamId);
        HardDecodeWay hardDecodeWay;
        synchronized (sLock) {
            hardDecodeWay = sDecoderStaffs.remove(streamId);
        }
        if (hardDecodeWay != null) {
            hardDecodeWay.release();
        }
    }
}
