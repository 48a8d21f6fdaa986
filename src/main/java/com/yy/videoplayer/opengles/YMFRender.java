package com.yy.videoplayer.opengles;

public class YMFRender implements IRender {
    public YMFRender(int format) {
    }

    @Override
    public void release() {
    }

    @Override
    public boolean prepareInputImageData(YMFImageBuffer imageBuffer) {
        return false;
    }

    @Override
    public void render() {
    }
}
