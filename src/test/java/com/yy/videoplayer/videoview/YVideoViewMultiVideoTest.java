/*
 * Tests YVideoViewMultiVideo, which draws several streams into separate slots of one surface. It
 * covers three layouts: slots at positions given by YMultiVideoViewParams, slots laid out by the
 * constructor that takes numbers, and two full-height slots whose output is read back through
 * PostedScreen. Each test goes through started, links streams to slots and publishes frames with
 * the stub engine. It then checks the draw rectangle of each slot, the frame-arrival state, the
 * screenshots and the release. waitFor pumps the main looper only where a check needs vsync work
 * to run.
 */
package com.yy.videoplayer.videoview;

import static com.yy.videoplayer.render.GLVideoRenderMultiVideoTest.pos;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;

import com.yy.videoplayer.decoder.VideoConstant.ScaleMode;

import enginestub.VideoEngine;
import enginestub.ViewContexts;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class YVideoViewMultiVideoTest {
    private static final long GROUP = 9;
    private static final byte[] FRAME = VideoEngine.solidI420(4, 2, 235, 128, 128);
    /**
     * JUnit makes a new instance for each test, so each test builds its own activity.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    @Before
    public void paceVsync() {
        // a running Choreographer moves the clock on each frame, so idleFor never ends while vsync is taken
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void paramsFormLinksDrawsScalesPerSlotAndReleases() throws Exception {
        YMultiVideoViewParams params = new YMultiVideoViewParams();
        params.mTotalVideoCnt = 3;
        params.mDrawPosition = new VideoPosition[] {pos(0, 0, 160, 120), pos(160, 0, 160, 120), pos(0, 120, 320, 120)};
        final YVideoViewMultiVideo view = started(new YVideoViewMultiVideo(mActivity, params));
        view.setScaleModeEx(1, ScaleMode.FillParent);
        view.linkToStreamExt(GROUP, 902, 0);
        view.linkToStreamExt(GROUP, 903, 1);
        waitFor(() -> view.isLinkToVideo(GROUP, 903, 1), false);

        VideoEngine.publishFrame(GROUP, 902, 4, 2, FRAME, 1);
        VideoEngine.publishFrame(GROUP, 903, 4, 2, FRAME, 1);
        // Slot 0 fits 4 x 2 into its 160 x 120 cell at scale 40, which gives 160 x 80 at y 20;
        // slot 1 uses FillParent and takes its whole cell at x 160.
        assertArrayEquals(new int[] {0, 20, 160, 80, 4}, ViewContexts.lastDrawn(view, 0));
        assertArrayEquals(new int[] {160, 0, 160, 120, 4}, ViewContexts.lastDrawn(view, 1));
        // A frame is pending right after the publish; once vsync is pumped the pending state is
        // expected to clear.
        assertTrue(view.checkFrameArrived());
        waitFor(() -> !view.checkFrameArrived(), true);

        // Slot 2 was never linked, and its screenshot is expected to be its 320 x 120 cell in
        // black.
        Bitmap never = view.getVideoScreenshotExt(2);
        assertEquals(320, never.getWidth());
        assertEquals(120, never.getHeight());
        assertEquals(Color.BLACK, never.getPixel(160, 60));

        view.unLinkFromStreamExt(GROUP, 902, 0);
        waitFor(() -> !view.isLinkToVideo(GROUP, 902, 0), false);
        // An 8-wide frame on the unlinked stream is expected to leave slot 0 alone: no frame
        // arrives, and the last draw is still 4 wide.
        VideoEngine.publishFrame(GROUP, 902, 8, 2, VideoEngine.solidI420(8, 2, 16, 128, 128), 2);
        assertFalse(view.checkFrameArrived());
        assertEquals(4, ViewContexts.lastDrawn(view, 0)[4]);

        view.release();
        waitFor(() -> view.isReleased() && ViewContexts.lastDrawn(view, 1) == null, false);
    }

    @Test
    public void gridFormLaysSlotsOutForTheSurfaceAndTakesFrames() throws Exception {
        final YVideoViewMultiVideo view = started(new YVideoViewMultiVideo(mActivity, 2, 1, null));
        view.linkToStreamExt(GROUP, 904, 1);
        waitFor(() -> view.isLinkToVideo(GROUP, 904, 1), false);

        VideoEngine.publishFrame(GROUP, 904, 4, 2, FRAME, 1);
        // With these arguments the slots are two 160 x 240 columns; the 4 x 2 picture fits slot 1
        // at 160 x 80, at x 160 and y (240 - 80) / 2 = 80.
        assertArrayEquals(new int[] {160, 80, 160, 80, 4}, ViewContexts.lastDrawn(view, 1));
        // Slot 0 was never linked, yet its screenshot has the 160 x 240 size of its cell.
        Bitmap never = view.getVideoScreenshotExt(0);
        assertEquals(160, never.getWidth());
        assertEquals(240, never.getHeight());
        view.release();
    }

    @Test
    public void slotsOfDifferentHeightsAreEachDrawnWholeAndShotApart() throws Exception {
        YMultiVideoViewParams params = new YMultiVideoViewParams();
        params.mTotalVideoCnt = 2;
        params.mDrawPosition = new VideoPosition[] {pos(0, 0, 160, 240), pos(160, 0, 160, 240)};
        final YVideoViewMultiVideo view = new YVideoViewMultiVideo(mActivity, params);
        final PostedScreen screen = PostedScreen.under(view, 320, 240);
        started(view);
        view.setScaleModeEx(0, ScaleMode.FillParent);
        view.setScaleModeEx(1, ScaleMode.FillParent);
        view.linkToStreamExt(GROUP, 905, 0);
        view.linkToStreamExt(GROUP, 906, 1);
        waitFor(() -> view.isLinkToVideo(GROUP, 906, 1), false);

        // slot 0: 8 x 2 white; slot 1: 2 x 6, the top half white, the bottom half black
        VideoEngine.publishFrame(GROUP, 905, 8, 2, VideoEngine.solidI420(8, 2, 235, 128, 128), 1);
        byte[] tall = VideoEngine.solidI420(2, 6, 16, 128, 128);
        // The 2 x 6 luma plane holds 2 bytes a row, so its first 6 bytes are rows 0 to 2, the top
        // half.
        Arrays.fill(tall, 0, 6, (byte) 235);
        VideoEngine.publishFrame(GROUP, 906, 2, 6, tall, 1);
        final int posts = screen.posts();
        // The test waits for two more posts so that the screen read below holds the pictures of
        // both slots.
        waitFor(() -> screen.posts() >= posts + 2, true);
        Bitmap posted = screen.posted();
        // FillParent stretches each picture over its whole 160 x 240 slot, so slot 0 is white down
        // to the bottom and slot 1 is white above y 120 and black below it.
        assertEquals(Color.WHITE, posted.getPixel(80, 230));
        assertEquals(Color.WHITE, posted.getPixel(240, 10));
        assertEquals(Color.BLACK, posted.getPixel(240, 230));

        // Each slot's screenshot keeps the size of its own frame, 8 x 2 and 2 x 6, rather than the
        // size of the slot.
        Bitmap first = view.getVideoScreenshotExt(0);
        assertEquals(8, first.getWidth());
        assertEquals(2, first.getHeight());
        assertEquals(Color.WHITE, first.getPixel(7, 1));
        Bitmap second = view.getVideoScreenshotExt(1);
        assertEquals(2, second.getWidth());
        assertEquals(6, second.getHeight());
        assertEquals(Color.WHITE, second.getPixel(1, 2));
        assertEquals(Color.BLACK, second.getPixel(0, 3));
        view.release();
    }

    /**
     * Waits for the view's render thread to take vsync, then gives it a 320 x 240 surface.
     */
    private YVideoViewMultiVideo started(final YVideoViewMultiVideo view) throws Exception {
        mActivity.setContentView(view);
        waitFor(() -> view.vsyncIndex > 0, true);
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), PixelFormat.RGB_565, 320, 240);
        return view;
    }

    /**
     * Polls the condition for up to 10 s, letting the main looper run vsync if asked.
     */
    private static void waitFor(Callable<Boolean> condition, boolean vsync) throws Exception {
        // The condition is checked before any pause, so one that is already true returns at once;
        // after 10 s the assertion fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (vsync) {
                // With the Choreographer paused, idling 20 ms of looper time runs the main-thread
                // tasks due in that time, and the 5 ms sleep gives other threads time to move on.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            Thread.sleep(5);
        }
    }
}
