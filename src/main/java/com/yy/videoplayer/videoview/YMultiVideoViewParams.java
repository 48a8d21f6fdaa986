package com.yy.videoplayer.videoview;

import android.graphics.Bitmap;

/**
 * The layout of a multi-video view: its slots and an optional background picture.
 */
public class YMultiVideoViewParams {
    public int mTotalVideoCnt;
    public VideoPosition[] mDrawPosition;
    public Bitmap background;
    public VideoPosition backgroudPosition;

    /**
     * Copies src's fields into dst; a null src leaves dst as it is.
     */
    public static void clonePosition(VideoPosition src, VideoPosition dst) {
        // A null dst is ignored the same way, without throwing.
        if (src == null || dst == null) {
            return;
        }
        dst.mIndex = src.mIndex;
        dst.mX = src.mX;
        dst.mY = src.mY;
        dst.mWidth = src.mWidth;
        dst.mHeight = src.mHeight;
    }
}
