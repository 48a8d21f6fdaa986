package com.yy.videoplayer.videoview;

/**
 * Where one video slot is drawn in a multi-video view.
 */
public class VideoPosition {
    /**
     * clonePosition copies all five fields; a new field must be added there too.
     */
    public int mIndex;
    public int mX;
    public int mY;
    public int mWidth;
    public int mHeight;
}
