package com.yy.videoplayer.videoview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * A SurfaceView's holder whose canvas draws on a bitmap, where Robolectric's holder gives no
 * canvas: a test sees each posted frame as the screen would show it.
 */
final class PostedScreen extends ShadowSurfaceView.FakeSurfaceHolder {
    private final Bitmap mCanvasBitmap;
    private Bitmap mPosted;
    private int mPosts;

    private PostedScreen(int width, int height) {
        mCanvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Puts a width x height screen under the view's holder, before the view is shown.
     */
    static PostedScreen under(SurfaceView view, int width, int height) {
        PostedScreen screen = new PostedScreen(width, height);
        // Robolectric's SurfaceView shadow keeps its holder in fakeSurfaceHolder; swapping it
        // makes the view hand out this screen.
        ReflectionHelpers.setField(Shadow.extract(view), "fakeSurfaceHolder", screen);
        return screen;
    }

    @Override
    public Canvas lockCanvas() {
        // Every lock draws on the same bitmap, so what was drawn stays until it is drawn over.
        return new Canvas(mCanvasBitmap);
    }

    @Override
    public synchronized void unlockCanvasAndPost(Canvas canvas) {
        // The copy keeps drawing for the next frame from changing a posted one; synchronized
        // because posting and reading can run on different threads.
        mPosted = mCanvasBitmap.copy(Bitmap.Config.ARGB_8888, false);
        mPosts++;
    }

    synchronized int posts() {
        return mPosts;
    }

    /**
     * The last posted frame, null before the first.
     */
    synchronized Bitmap posted() {
        return mPosted;
    }
}
