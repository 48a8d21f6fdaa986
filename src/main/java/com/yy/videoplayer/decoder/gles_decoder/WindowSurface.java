package com.yy.videoplayer.decoder.gles_decoder;

import android.view.Surface;

public class WindowSurface {
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
    }

    public void makeCurrent() {
    }

    public boolean swapBuffers() {
        return true;
    }

    public void release() {
    }
}
