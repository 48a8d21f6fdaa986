package com.yy.videoplayer.videoview;

/**
 * Implemented by the application to follow what a view draws.
 */
public interface IVideoInfoCallback {
    /**
     * Both calls carry the id of the stream the event belongs to.
     */
    void onUpdatePts(long streamId, long pts);

    void onUpdateVideoSizeChanged(long streamId, int width, int height);
}
