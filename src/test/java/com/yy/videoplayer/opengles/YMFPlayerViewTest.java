/*
 * Uses YMFPlayerView as an app would: link it to a stream, run surface callbacks and draws on its
 * GL thread, and feed it frames from the VideoEngine stub. The tests check the Recorder's
 * callbacks, the viewports set on a proxy GL10, engine notices and screenshots. Publishing a frame
 * queues work for the GL thread, so every step waits behind an empty task queued after it before
 * asserting. The first frame of a new size only reports the size, and the following draw builds
 * the renderer and draws.
 */
package com.yy.videoplayer.opengles;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.yy.videoplayer.decoder.VideoConstant.ScaleMode;
import com.yy.videoplayer.videoview.YCustomGLVideoViewHighEGLExtTest.Recorder;

import enginestub.VideoEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import static com.yy.videoplayer.videoview.YCustomGLVideoViewHighEGLExtTest.BLACK;
import static com.yy.videoplayer.videoview.YCustomGLVideoViewHighEGLExtTest.WHITE;
import static com.yy.videoplayer.videoview.YCustomGLVideoViewHighEGLExtTest.notices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class YMFPlayerViewTest {
    private static final long GROUP = 53;

    /**
     * Each entry is x,y,width,height in the order glViewport was called.
     */
    private final List<String> viewports = new CopyOnWriteArrayList<String>();
    /** The GL10 the host hands the Renderer; it keeps the viewports set on it. */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
            (proxy, method, args) -> {
                // Only glViewport is recorded; every other call is ignored and returns null.
                if (method.getName().equals("glViewport")) {
                    viewports.add(args[0] + "," + args[1] + "," + args[2] + "," + args[3]);
                }
                return null;
            });

    /** Runs r on the view's GL thread, in order with what the view queues there, and waits for it. */
    private static void onGlThread(YMFPlayerView view, Runnable r) throws InterruptedException {
        // The latch is counted down in finally, so a throwing task still releases the wait and the
        // assertion reports the 10 s timeout only for a stuck thread.
        CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private YMFPlayerView linkedView(long stream, Recorder recorder) throws InterruptedException {
        YMFPlayerView view = new YMFPlayerView(Robolectric.buildActivity(Activity.class).setup().get());
        view.setPlayListner(recorder);
        view.setVideoInfoCallback(recorder);
        view.linkToStream(GROUP, stream);
        // The surface callbacks run on the GL thread as the host would call them, for a 720x1280
        // portrait surface.
        onGlThread(view, () -> {
            view.onSurfaceCreated(gl, null);
            view.onSurfaceChanged(gl, 720, 1280);
        });
        return view;
    }

    /** The engine sends a frame; what the view queues for its GL thread on it runs before this returns. */
    private static void publish(YMFPlayerView view, long stream, int w, int h, byte[] i420, long pts) throws InterruptedException {
        VideoEngine.publishFrame(GROUP, stream, w, h, i420, pts);
        // The empty task runs after whatever the frame queued, so callers see its effects.
        onGlThread(view, () -> { });
    }

    private void draw(YMFPlayerView view) throws InterruptedException {
        onGlThread(view, () -> view.onDrawFrame(gl));
    }

    @Test
    public void rendersItsStreamAsAnAppUsesIt() throws Exception {
        long stream = 5301;
        Recorder recorder = new Recorder();
        YMFPlayerView view = linkedView(stream, recorder);

        // A frame of a new size is taken on; on the next draw the renderer is built and draws it.
        publish(view, stream, 640, 480, BLACK, 40);
        assertEquals(Arrays.asList("size 5301 640x480"), recorder.events);
        publish(view, stream, 640, 480, WHITE, 80);
        // The draw builds the renderer and draws the latest frame, so start comes before pts 80.
        draw(view);
        assertEquals(Arrays.asList("size 5301 640x480", "start 53 5301", "pts 5301 80"), recorder.events);
        // 640x480 fits 720 wide at scale 1.125, giving height 540 and y = (1280 - 540) / 2 = 370.
        assertEquals(Arrays.asList("0,370,720,540"), viewports);
        assertEquals(1, notices(VideoEngine.FIRST_FRAME_SEE, stream));
        assertEquals(1, notices(VideoEngine.FIRST_FRAME_RENDER, stream));

        // FillParent stretches to the whole surface, which the next viewport shows.
        view.setScaleMode(ScaleMode.FillParent);
        draw(view);
        assertEquals("0,0,720,1280", viewports.get(1));

        // The screenshot has the picture's size, not the surface's, and shows the last frame
        // drawn, which was white.
        Bitmap shot = view.getVideoScreenshot();
        assertEquals(640, shot.getWidth());
        assertEquals(480, shot.getHeight());
        assertEquals(Color.WHITE, shot.getPixel(320, 240));

        view.unLinkFromStream(GROUP, stream);
        onGlThread(view, () -> { }); // the unlink runs on the GL thread
        // Unlinked, a frame of another size no longer reaches the view.
        publish(view, stream, 320, 240, VideoEngine.solidI420(320, 240, 16, 128, 128), 120);
        assertTrue(recorder.events.contains("end 53 5301"));
        // After the unlink the frame of a new size is not reported, which shows it never reached
        // the view.
        assertFalse(recorder.events.contains("size 5301 320x240"));

        view.release();
        // Once released, the view has no picture to return.
        assertNull(view.getVideoScreenshot());
    }

    @Test
    public void aFrameOfANewSizeRebuildsTheRendererAndItsRegion() throws Exception {
        long stream = 5302;
        Recorder recorder = new Recorder();
        YMFPlayerView view = linkedView(stream, recorder);
        publish(view, stream, 640, 480, BLACK, 40);
        publish(view, stream, 640, 480, BLACK, 80);
        draw(view);

        // The new 640x360 size is reported, and the second frame is drawn by the rebuilt renderer.
        publish(view, stream, 640, 360, BLACK, 120);
        publish(view, stream, 640, 360, BLACK, 160);
        draw(view);
        // 360 at scale 1.125 gives 405, so y = (1280 - 405) / 2 = 437.5, taken as 437.
        assertEquals(Arrays.asList("0,370,720,540", "0,437,720,405"), viewports);
        // Only one start is heard: a size change rebuilds the renderer but does not restart
        // playback.
        assertEquals(Arrays.asList("size 5302 640x480", "start 53 5302", "pts 5302 80", "size 5302 640x360", "pts 5302 160"),
                recorder.events);
        view.release();
    }
}
