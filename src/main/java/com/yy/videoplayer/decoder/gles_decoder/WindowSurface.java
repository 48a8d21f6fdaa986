package com.yy.videoplayer.decoder.gles_decoder;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.yy.videoplayer.utils.YMFLog;

/**
 * An EGL window surface on a Surface, drawn with the context of its EglCore.
 */
public class WindowSurface {
    private static final String TAG = "WindowSurface";

    private EglCore mEglCore;
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;
    private Surface mSurface;
    private boolean mReleaseSurface;

    /**
     * When releaseSurface is true, release() releases the Surface too.
     */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        mEglCore = eglCore;
        // The EGL surface is created at once, so eglCore's context must be usable here.
        mEGLSurface = eglCore.createWindowSurface(surface);
        mSurface = surface;
        mReleaseSurface = releaseSurface;
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(mEGLSurface);
    }

    /**
     * Returns false when the frame could not be shown, for example once the Surface is gone.
     */
    public boolean swapBuffers() {
        boolean result = mEglCore.swapBuffers(mEGLSurface);
        if (!result) {
            // The error is read right after the failed swap, before another EGL call can replace
            // it.
            YMFLog.warn(TAG, "eglSwapBuffers failed, error 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        return result;
    }

    /**
     * The EGL surface is always released. mSurface is cleared either way, so a later release never
     * releases the Surface a second time.
     */
    public void release() {
        mEglCore.releaseSurface(mEGLSurface);
        mEGLSurface = EGL14.EGL_NO_SURFACE;
        if (mSurface != null) {
            if (mReleaseSurface) {
                mSurface.release();
            }
            mSurface = null;
        }
    }
}
