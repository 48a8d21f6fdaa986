/*
 * Drives one view through its life on the main looper: an activity hosts the view, a listener is
 * set, and the view is linked to a stream. The test then hands the view a surface through its
 * callbacks and publishes 30 frames of colour bars under the same stream ids, giving each frame 40
 * ms. Afterwards it saves a screenshot as PNG, prints the stream's audience report, then unlinks
 * and releases the view.
 */
package com.yy.videoplayer.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.yy.videoplayer.decoder.PlayNotify;
import com.yy.videoplayer.stat.VideoPlayerDataStat;
import com.yy.videoplayer.videoview.YCustomGLVideoViewHighEGLExt;

import enginestub.VideoEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * An app showing one stream in a YCustomGLVideoViewHighEGLExt. Robolectric is the Android host: this
 * class does the host's part (the Activity, the surface callbacks, vsync) and has the engine
 * stand-in publish a few frames of colour bars.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerExample {
    private static final long USER_GROUP_ID = 1;
    private static final long STREAM_ID = 1001;
    private static final int WIDTH = 320;
    private static final int HEIGHT = 180;

    @Test
    public void run() throws Exception {
        // Vsync every 16 ms of the host's clock, as a display gives it.
        ShadowChoreographer.setPaused(true);
        // With the choreographer paused, its callbacks run only when the looper's clock is moved,
        // so each 40 ms idleFor below runs two or three vsyncs.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        YCustomGLVideoViewHighEGLExt view = new YCustomGLVideoViewHighEGLExt(activity);
        // The 320x180 layout matches the size later passed to surfaceChanged.
        activity.setContentView(view, new ViewGroup.LayoutParams(WIDTH, HEIGHT));

        view.setPlayListner(new PlayNotify.PlayListner() {
            @Override
            public void onVideoPlayStart(long userGroupId, long streamId) {
                System.out.println("play listener: stream " + streamId + " started");
            }

            @Override
            public void onVideoPlayEnd(long userGroupId, long streamId) {
                System.out.println("play listener: stream " + streamId + " ended");
            }
        });
        // These ids match the ones publishFrame uses, which is how the published frames reach this
        // view.
        view.linkToStream(USER_GROUP_ID, STREAM_ID);

        SurfaceHolder holder = new HostSurfaceHolder();
        // The callbacks are called by hand, created before changed, as Android orders them; 0 is
        // the format argument.
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, 0, WIDTH, HEIGHT);

        // Built once and reused for every frame, since the picture never changes.
        byte[] bars = colourBars(WIDTH, HEIGHT);
        for (int i = 0; i < 30; i++) {
            // The pts step is 40 ms, so frame i has pts 40*i: 0, 40, ... up to 1160 for the 30th
            // frame.
            VideoEngine.publishFrame(USER_GROUP_ID, STREAM_ID, WIDTH, HEIGHT, bars, 40L * i);
            // idleFor moves only the looper's simulated clock, while Thread.sleep lets 40 ms of
            // real time pass, so each frame gets both.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Thread.sleep(40);
        }

        Bitmap screenshot = view.getVideoScreenshot();
        // Made absolute so the printed path does not depend on how the reader resolves the working
        // directory.
        File png = new File("target/example-screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("audience report: " + VideoPlayerDataStat.getInstance().getAudienceVideoData(STREAM_ID));
        view.unLinkFromStream(USER_GROUP_ID, STREAM_ID);
        view.release();
        System.out.println("screenshot: " + png.getPath());
    }

    /**
     * Eight vertical bars: white, yellow, cyan, green, magenta, red, blue, black (BT.601 I420).
     */
    private static byte[] colourBars(int width, int height) {
        // Each row holds the Y, U and V values of one bar, in the order the javadoc lists the
        // colours.
        int[][] yuv = {{235, 128, 128}, {210, 16, 146}, {170, 166, 16}, {145, 54, 34},
                {106, 202, 222}, {81, 90, 240}, {41, 240, 110}, {16, 128, 128}};
        int chromaWidth = width / 2;
        int lumaSize = width * height;
        // I420 is a full Y plane, then U and V planes at half width and half height: 320x180 gives
        // 57600 + 14400 + 14400 = 86400 bytes.
        byte[] data = new byte[lumaSize * 3 / 2];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Integer division maps columns to eight equal bars: with width 320, columns 0..39
                // give bar 0 and column 40 gives 40*8/320 = 1.
                int[] bar = yuv[col * yuv.length / width];
                data[row * width + col] = (byte) bar[0];
                // Each 2x2 block gets one chroma sample, taken from its top-left pixel.
                if (row % 2 == 0 && col % 2 == 0) {
                    // For example, row 2 and col 4 give (2/2)*160 + 4/2 = 162.
                    int chroma = (row / 2) * chromaWidth + col / 2;
                    data[lumaSize + chroma] = (byte) bar[1];
                    // The V plane starts a quarter of the luma size after U: 57600 + 14400 =
                    // 72000.
                    data[lumaSize + lumaSize / 4 + chroma] = (byte) bar[2];
                }
            }
        }
        return data;
    }

    /**
     * The host's surface: Robolectric's SurfaceView holder has none to hand over.
     */
    private static class HostSurfaceHolder implements SurfaceHolder {
        /**
         * One Surface is made per holder and returned on every getSurface call.
         */
        private final Surface mSurface = new Surface(new SurfaceTexture(0));

        @Override
        public Surface getSurface() {
            return mSurface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, WIDTH, HEIGHT);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        /**
         * Callbacks are not kept, because the test calls the view's surface methods itself.
         */
        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            // No software canvas is offered, so this always returns null.
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }
    }
}
