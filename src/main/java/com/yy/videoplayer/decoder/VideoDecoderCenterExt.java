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
}
