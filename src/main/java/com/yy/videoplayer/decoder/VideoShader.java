package com.yy.videoplayer.decoder;

public class VideoShader {
    public int mPositionHandle;
    public int mTextureHandle;
    public int mMatrixHandle;
    public int mFormat;
    public int mSampleY;
    public int mSampleU;
    public int mSampleV;

    public void use() {
    }

    public void destroy() {
    }
}
