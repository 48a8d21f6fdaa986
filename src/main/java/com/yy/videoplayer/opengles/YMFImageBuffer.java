package com.yy.videoplayer.opengles;

import java.nio.ByteBuffer;

public class YMFImageBuffer {
    public int mWidth;
    public int mHeight;
    public int mFormat;
    public ByteBuffer mData;

    public YMFImageBuffer(int width, int height, int format, boolean allocate) {
        mWidth = width;
        mHeight = height;
        mFormat = format;
    }
}
