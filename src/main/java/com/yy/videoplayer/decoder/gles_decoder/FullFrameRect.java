package com.yy.videoplayer.decoder.gles_decoder;

public class FullFrameRect {
    public FullFrameRect(Texture2dProgram program) {
    }

    public void drawFrame(int textureY, int textureU, int textureV, float[] texMatrix) {
    }

    public void release(boolean doEglCleanup) {
    }
}
