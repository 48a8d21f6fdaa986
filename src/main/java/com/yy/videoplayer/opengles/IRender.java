package com.yy.videoplayer.opengles;

public interface IRender {
    void release();

    boolean prepareInputImageData(YMFImageBuffer imageBuffer);

    void render();
}
