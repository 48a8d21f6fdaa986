package com.yy.videoplayer.videoview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.yy.videoplayer.decoder.PlayNotify;
import com.yy.videoplayer.decoder.VideoConstant.ScaleMode;
import com.yy.videoplayer.videoview.YSpVideoView.OrientationType;

import enginestub.VideoEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class YCustomGLVideoViewHighEGLExtTest {
    static final long GROUP = 51;
    public static final byte[] BLACK = VideoEngine.solidI420(640, 480, 16, 128, 128);
    public static final byte[] WHITE = VideoEngine.solidI420(640, 480, 235, 128, 128);

    /** What the play listener and the video info callback hear, in order. */
    public static class Recorder implements PlayNotify.PlayListner, IVideoInfoCallback {
        /**
         * Copy-on-write, because callbacks can add while the test thread reads.
         */
        public final List<String> events = new CopyOnWriteArrayList<String>();
        public void onVideoPlayStart(long group, long stream) { events.add("start " + group + " " + stream); }
        public void onVideoPlayEnd(long group, long stream) { events.add("end " + group + " " + stream); }
        public void onUpdatePts(long stream, long pts) { events.add("pts " + stream + " " + pts); }
        public void onUpdateVideoSizeChanged(long stream, int w, int h) { events.add("size " + stream + " " + w + "x" + h); }
    }

    /** Polls for up to 10 s, letting the main looper (vsync) run meanwhile. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            // 17 ms moves the main looper's clock by about one 60 Hz frame, so the paused
            // choreographer delivers a vsync; the short sleep lets the render thread run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            Thread.sleep(2);
        }
        // Returns the last check instead of failing, so callers assert on the result.
        return condition.getAsBoolean();
    }

    /**
     * Publishes the frame until the condition holds, as the engine keeps sending frames: the view
     * links its frame buffer on its own thread, and frames before that do not reach it.
     */
    public static boolean publishUntil(long group, long stream, byte[] i420, long pts, BooleanSupplier condition) throws InterruptedException {
        return waitFor(() -> {
            VideoEngine.publishFrame(group, stream, 640, 480, i420, pts);
            return condition.getAsBoolean();
        });
    }

    static Object field(Object view, String name) throws Exception {
        // getDeclaredField sees only fields declared on the view's own class, not inherited ones.
        Field f = view.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(view);
    }

    /** The render thread takes requests once it is ready; the constructor waits for that 500 ms at most. */
    static void awaitReady(Object view) throws Exception {
        AtomicBoolean ready = (AtomicBoolean) field(view, "mReady");
        assertTrue(waitFor(ready::get));
    }

    static String region(YspVideoViewInfo info) {
        // null when the view has no info for the stream.
        return info == null ? null : info.viewX + "," + info.viewY + "," + info.width + "," + info.height;
    }

    static void assertRegion(YSpVideoView view, long stream, String expected) throws InterruptedException {
        // Waits for the region first, then asserts, so a timeout fails showing the last region
        // seen.
        waitFor(() -> expected.equals(region(view.getVideoViewInfo(stream))));
        assertEquals(expected, region(view.getVideoViewInfo(stream)));
    }

    public static int notices(String kind, long stream) {
        int n = 0;
        for (VideoEngine.Notice notice : VideoEngine.notices(kind)) {
            n += notice.streamId == stream ? 1 : 0;
        }
        return n;
    }

    /**
     * The regions for a 640x480 picture on a 720x1280 surface; resize changes the surface's size.
     */
    static void checkDisplayRegions(YSpVideoView view, long stream, BiConsumer<Integer, Integer> resize) throws Exception {
        // AspectFit: a width of 720 gives 720*480/640 = 540 high, centred at (1280-540)/2 = 370.
        assertRegion(view, stream, "0,370,720,540");
        view.setScaleMode(ScaleMode.ClipToBounds);
        // ClipToBounds fills the height: 1280*640/480 = 1706 wide, centred at (720-1706)/2 = -493.
        assertRegion(view, stream, "-493,0,1706,1280");
        view.setScaleMode(ScaleMode.FillParent);
        assertRegion(view, stream, "0,0,720,1280");
        view.setScaleMode(ScaleMode.AspectFit);
        view.setOrientation(OrientationType.Force, 90, true);
        // Turned 90, the picture is 480x640: a width of 720 gives 960 high, at (1280-960)/2 = 160.
        assertRegion(view, stream, "0,160,720,960");
        view.setOrientation(OrientationType.Force, 180, true);
        assertRegion(view, stream, "0,370,720,540");
        // Auto turns a landscape picture on a portrait surface, and not on a landscape one.
        view.setOrientation(OrientationType.Auto, 90, true);
        assertRegion(view, stream, "0,160,720,960");
        resize.accept(1280, 720);
        // On 1280x720 the unturned picture fits the height: 960 wide, at (1280-960)/2 = 160.
        assertRegion(view, stream, "160,0,960,720");
        // Unturned, the picture is drawn with the frame's own transform, not the last turned one.
        assertArrayEquals((float[]) field(view, "mSrcTransform"), (float[]) field(view, "mTransform"), 0f);
        resize.accept(720, 1280);
        // Back on the starting surface and orientation, the first region returns.
        view.setOrientation(OrientationType.Normal, 0, true);
        assertRegion(view, stream, "0,370,720,540");
    }

    /**
     * A white frame is drawn and shot whole, frames of a VR stream are still drawn, once unlinked
     * and then released the view draws and shoots nothing, and init starts it again.
     */
    static void checkShotUnlinkAndRelease(YSpVideoView view, long group, long stream, Recorder recorder) throws Exception {
        VideoEngine.publishFrame(group, stream, 640, 480, WHITE, 80);
        assertTrue(waitFor(() -> recorder.events.contains("pts " + stream + " 80")));
        Bitmap shot = view.getVideoScreenshot();
        assertEquals(640, shot.getWidth());
        assertEquals(480, shot.getHeight());
        // The centre pixel of the shot is the frame's white.
        assertEquals(Color.WHITE, shot.getPixel(320, 240));

        // A failed draw would drop the window surface, and the second frame would not be drawn.
        view.setVrStream(true);
        VideoEngine.publishFrame(group, stream, 640, 480, WHITE, 120);
        assertTrue(waitFor(() -> recorder.events.contains("pts " + stream + " 120")));
        VideoEngine.publishFrame(group, stream, 640, 480, WHITE, 160);
        assertTrue(waitFor(() -> recorder.events.contains("pts " + stream + " 160")));

        view.unLinkFromStream(group, stream);
        assertTrue(waitFor(() -> recorder.events.contains("end " + group + " " + stream)));
        VideoEngine.publishFrame(group, stream, 640, 480, BLACK, 200);
        // Gives vsync 100 ms to draw, had the frame reached the view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The screenshot call waits on the render thread, so anything queued before it has run.
        view.getVideoScreenshot();
        assertFalse(recorder.events.contains("pts " + stream + " 200"));

        view.release();
        assertTrue(view.isReleased());
        // A released view shoots nothing.
        assertNull(view.getVideoScreenshot());

        // Started again, the view takes a scale mode as a new one does.
        view.init();
        awaitReady(view);
        view.setScaleMode(ScaleMode.FillParent);
        // The mode takes effect asynchronously, so the read-back is polled.
        assertTrue(waitFor(() -> view.getScaleMode() == ScaleMode.FillParent));
        view.release();
    }

    static SurfaceHolder holder(Surface surface) {
        // Every method except getSurface returns null; through the proxy, a method with a
        // primitive return type would throw NullPointerException.
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
    }

    /**
     * Vsync comes as idleFor moves the main looper's clock, a frame per frame delay. Unpaused, each
     * frame callback posted moves the clock itself, and idleFor never ends while the relay re-posts.
     */
    @Before
    public void pauseVsync() {
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void drawsItsStreamAsAnAppUsesIt() throws Exception {
        long stream = 5101;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        YCustomGLVideoViewHighEGLExt view = new YCustomGLVideoViewHighEGLExt(activity);
        awaitReady(view);
        Recorder recorder = new Recorder();
        view.setPlayListner(recorder);
        view.setVideoInfoCallback(recorder);
        view.linkToStream(GROUP, stream);
        SurfaceHolder holder = holder(new Surface(new SurfaceTexture(0)));
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, 720, 1280);

        assertTrue(publishUntil(GROUP, stream, BLACK, 40, () -> notices(VideoEngine.FIRST_FRAME_RENDER, stream) == 1));
        // Size comes before start, and start comes before the first pts.
        assertEquals(Arrays.asList("size 5101 640x480", "start 51 5101", "pts 5101 40"), recorder.events.subList(0, 3));
        // The first rendered frame is also reported once as first seen.
        assertEquals(1, notices(VideoEngine.FIRST_FRAME_SEE, stream));

        checkDisplayRegions(view, stream, (w, h) -> view.surfaceChanged(holder, PixelFormat.RGBA_8888, w, h));
        assertNull(view.getVideoViewInfo(stream + 1));

        checkShotUnlinkAndRelease(view, GROUP, stream, recorder);
    }

    @Test
    public void drawsNothingWhileItsSurfaceIsGone() throws Exception {
        long stream = 5102;
        YCustomGLVideoViewHighEGLExt view = new YCustomGLVideoViewHighEGLExt(Robolectric.buildActivity(Activity.class).setup().get());
        awaitReady(view);
        Recorder recorder = new Recorder();
        view.setVideoInfoCallback(recorder);
        view.linkToStream(GROUP, stream);
        SurfaceHolder holder = holder(new Surface(new SurfaceTexture(0)));
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, 720, 1280);
        assertTrue(publishUntil(GROUP, stream, BLACK, 40, () -> recorder.events.contains("pts 5102 40")));

        // With the surface gone, the frame at 80 is not drawn; the screenshot call lets the render
        // thread catch up before the check.
        view.surfaceDestroyed(holder);
        VideoEngine.publishFrame(GROUP, stream, 640, 480, BLACK, 80);
        view.getVideoScreenshot();
        assertFalse(recorder.events.contains("pts 5102 80"));

        // A new surface brings drawing back.
        holder = holder(new Surface(new SurfaceTexture(0)));
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, 720, 1280);
        VideoEngine.publishFrame(GROUP, stream, 640, 480, BLACK, 120);
        assertTrue(waitFor(() -> recorder.events.contains("pts 5102 120")));
        view.release();
    }
}
