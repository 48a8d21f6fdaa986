package com.yy.videoplayer.utils;

/**
 * A byte array that grows on demand and is reused between frames.
 */
public class ByteVector {
    private byte[] mBytes;

    public ByteVector(int size) {
        mBytes = new byte[size];
    }

    /**
     * Grows only. The old bytes are not copied into the new array.
     */
    public void reserve(int size) {
        if (mBytes.length < size) {
            mBytes = new byte[size];
        }
    }

    public byte[] getBytes() {
        return mBytes;
    }
}
