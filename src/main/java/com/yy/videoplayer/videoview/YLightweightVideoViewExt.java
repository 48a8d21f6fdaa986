package com.yy.videoplayer.videoview;

/**
 * A view drawn by a stream's hard-decode staff; told when that staff is there to take its surface.
 */
public interface YLightweightVideoViewExt {
    /**
     * Takes and returns nothing; it only announces that the staff is ready.
     */
    void HoldDecoderStaff();
}
