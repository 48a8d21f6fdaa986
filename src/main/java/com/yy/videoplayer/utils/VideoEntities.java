package com.yy.videoplayer.utils;

/**
 * A holder for the nested entity classes only; it keeps no state of its own.
 */
public class VideoEntities {
    /**
     * The video's size, the surface's size and the region the video is drawn in.
     */
    public static class VideoSizes {
        public int mVideoWidth;
        public int mVideoHeight;
        public int mVideoSurfaceWidth;
        public int mVideoSurfaceHeight;
        public int mViewX;
        public int mViewY;
        public int mViewWidth;
        public int mViewHeight;
    }
}
