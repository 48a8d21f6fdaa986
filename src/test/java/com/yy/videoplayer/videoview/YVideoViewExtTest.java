/*
 * Runs a YVideoViewExt against the stub engine on a 320 x 240 surface and publishes a 4 x 2
 * picture. After each step the test checks the screenshot, the rectangle that ViewContexts records
 * for the last draw, the pixels read back through PostedScreen, and the start and end events. The
 * scale mode and rotation change between frames, and each new frame is expected to show the new
 * layout. The test ends by unlinking and releasing the view.
 */
package com.yy.videoplayer.videoview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;

import com.yy.videoplayer.decoder.PlayNotify;
import com.yy.videoplayer.decoder.VideoConstant.ScaleMode;

import enginestub.VideoEngine;
import enginestub.ViewContexts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YVideoViewExtTest {
    private static final long GROUP = 9;
    private static final long STREAM = 901;

    @Test
    public void linksDrawsScalesRotatesClearsUnlinksAndReleases() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        YVideoViewExt view = new YVideoViewExt(activity);
        PostedScreen screen = PostedScreen.under(view, 320, 240);
        activity.setContentView(view);
        final List<String> events = new ArrayList<String>();
        view.setPlayListner(new PlayNotify.PlayListner() {
            public void onVideoPlayStart(long group, long stream) {
                events.add("start " + stream);
            }

            public void onVideoPlayEnd(long group, long stream) {
                events.add("end " + stream);
            }
        });
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), PixelFormat.RGB_565, 320, 240);
        view.linkToStream(GROUP, STREAM);
        assertTrue(view.isLinkToVideo(GROUP, STREAM));
        assertTrue(view.setClearColor(0xFF2468AC));
        // The recorded clear colour keeps only the RGB bits and drops the 0xFF alpha.
        assertEquals(0x2468AC, ViewContexts.clearColor(view, 0));

        // 4 x 2: the left half white, the right half black
        byte[] halves = VideoEngine.solidI420(4, 2, 16, 128, 128);
        // The luma plane is row-major with 4 bytes a row, so bytes 0, 1 and 4, 5 are columns 0 and
        // 1 of both rows; chroma of 128 adds no colour.
        halves[0] = halves[1] = halves[4] = halves[5] = (byte) 235;
        VideoEngine.publishFrame(GROUP, STREAM, 4, 2, halves, 1);
        Bitmap shot = view.getVideoScreenshot();
        assertEquals(4, shot.getWidth());
        assertEquals(2, shot.getHeight());
        assertEquals(Color.WHITE, shot.getPixel(1, 1));
        assertEquals(Color.BLACK, shot.getPixel(2, 0));
        // Fitting 4 x 2 into 320 x 240 uses scale 80, which gives 320 x 160 at y (240 - 160) / 2 =
        // 40; in each check in this test the fifth value matches the drawn picture's width.
        assertArrayEquals(new int[] {0, 40, 320, 160, 4}, ViewContexts.lastDrawn(view, 0));
        // AspectFit: the clear colour above and below, the picture filling y 40 to 200
        Bitmap posted = screen.posted();
        assertEquals(0xFF2468AC, posted.getPixel(160, 20));
        assertEquals(0xFF2468AC, posted.getPixel(160, 220));
        assertEquals(Color.WHITE, posted.getPixel(20, 45));
        assertEquals(Color.BLACK, posted.getPixel(300, 195));
        // The start is reported once the first frame has arrived; no end is reported while the
        // view stays linked.
        assertEquals(Arrays.asList("start " + STREAM), events);

        view.setScaleMode(ScaleMode.ClipToBounds);
        VideoEngine.publishFrame(GROUP, STREAM, 4, 2, halves, 2);
        // ClipToBounds scales by 240 / 2 = 120, which gives 480 x 240 at x (320 - 480) / 2 = -80.
        assertArrayEquals(new int[] {-80, 0, 480, 240, 4}, ViewContexts.lastDrawn(view, 0));
        view.setScaleMode(ScaleMode.FillParent);
        VideoEngine.publishFrame(GROUP, STREAM, 4, 2, halves, 3);
        assertArrayEquals(new int[] {0, 0, 320, 240, 4}, ViewContexts.lastDrawn(view, 0));

        // a quarter turn clockwise: 2 x 4, the left half on top
        view.setScaleMode(ScaleMode.AspectFit);
        assertTrue(view.setRotateAngle(YVideoViewExt.kRotateAngle90));
        VideoEngine.publishFrame(GROUP, STREAM, 4, 2, halves, 4);
        shot = view.getVideoScreenshot();
        assertEquals(2, shot.getWidth());
        assertEquals(4, shot.getHeight());
        assertEquals(Color.WHITE, shot.getPixel(0, 1));
        assertEquals(Color.BLACK, shot.getPixel(1, 2));
        // The rotated 2 x 4 picture fits at scale 240 / 4 = 60, which gives 120 x 240 at x (320 -
        // 120) / 2 = 100.
        assertArrayEquals(new int[] {100, 0, 120, 240, 2}, ViewContexts.lastDrawn(view, 0));

        view.unLinkFromStream();
        assertFalse(view.isLinkToVideo(GROUP, STREAM));
        VideoEngine.publishFrame(GROUP, STREAM, 6, 6, VideoEngine.solidI420(6, 6, 235, 128, 128), 5);
        // The 6 x 6 frame published after the unlink is not expected to reach the view; the
        // screenshot is still the 2-wide rotated picture.
        assertEquals(2, view.getVideoScreenshot().getWidth());
        assertEquals(Arrays.asList("start " + STREAM, "end " + STREAM), events);

        view.release();
        assertTrue(view.isReleased());
        // After release the test expects no screenshot and no draw record.
        assertNull(view.getVideoScreenshot());
        assertNull(ViewContexts.lastDrawn(view, 0));
    }
}
