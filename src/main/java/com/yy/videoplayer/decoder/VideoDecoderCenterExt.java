package com.yy.videoplayer.decoder;

import com.yy.videoplayer.videoview.YLightweightVideoViewExt;

public class VideoDecoderCenterExt {
    public static void Link(long streamId, YLightweightVideoViewExt view) {
    }

    public static void Unlink(long streamId) {
    }

    public static HardDecodeWay getDecoderStaff(long streamId) {
        return null;
    }

    /**
     * Called by the engine when it starts hard-decoding a stream.
     */
    public static void StartDecoder(long userGroupId, long streamId) {
    }

    /**
     * Called by the engine when it stops hard-decoding a stream.
     */
    public static void StopDecoder(long streamId) {
    }
}
