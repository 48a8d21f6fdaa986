package com.yy.videoplayer.opengles;

import java.nio.ByteBuffer;

/**
 * A picture for an IRender: its size, its format (a YYRenderFrameBuffer FORMAT_ value) and its
 * bytes, which the owner may set to each frame's buffer.
 */
public class YMFImageBuffer {
    public int mWidth;
    public int mHeight;
    public int mFormat;
    public ByteBuffer mData;

    /**
     * allocate gives the buffer room for an I420 picture of the size.
     */
    public YMFImageBuffer(int width, int height, int format, boolean allocate) {
        mWidth = width;
        mHeight = height;
        mFormat = format;
        if (allocate) {
            // Chroma planes are rounded up for odd sizes. For example, 5 x 3 needs 15 + 2 * 3 * 2
            // = 27 bytes.
            mData = ByteBuffer.allocateDirect(width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2));
        }
    }
}
