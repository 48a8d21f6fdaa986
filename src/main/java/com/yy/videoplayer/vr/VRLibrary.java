package com.yy.videoplayer.vr;

import android.content.Context;

public class VRLibrary {
    public VRLibrary(Context context) {
    }

    public void initLibrary(boolean sensorEnabled) {
    }

    public void drawFrame(int texture, float[] texMatrix, int textureY, int textureU, int textureV) {
    }

    public void updateViewport(int width, int height) {
    }

    public void destroyLibrary() {
    }
}
