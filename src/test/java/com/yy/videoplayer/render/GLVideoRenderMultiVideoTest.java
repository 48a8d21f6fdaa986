/*
 * Tests GLVideoRenderMultiVideo in both of its forms: slots and a background taken from
 * YMultiVideoViewParams, and a rows by columns grid. Each renderer is shown in a GLSurfaceView
 * through the GLVideoRenderTest helpers, its GL callbacks run on their shared GL thread, and
 * frames come from the VideoEngine stub. Private fields read by reflection give slot and
 * background rectangles, and region gives where the last drawn slot placed its picture.
 */
package com.yy.videoplayer.render;

import static com.yy.videoplayer.render.GLVideoRenderTest.GROUP;
import static com.yy.videoplayer.render.GLVideoRenderTest.RED;
import static com.yy.videoplayer.render.GLVideoRenderTest.assertPicture;
import static com.yy.videoplayer.render.GLVideoRenderTest.field;
import static com.yy.videoplayer.render.GLVideoRenderTest.onGl;
import static com.yy.videoplayer.render.GLVideoRenderTest.region;
import static com.yy.videoplayer.render.GLVideoRenderTest.show;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.yy.videoplayer.decoder.VideoConstant.ScaleMode;
import com.yy.videoplayer.videoview.VideoPosition;
import com.yy.videoplayer.videoview.YMultiVideoViewParams;

import enginestub.VideoEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GLVideoRenderMultiVideoTest {
    /**
     * Each stream id is named after the slot it is linked to.
     */
    static final long S0 = 6201;
    static final long S1 = 6202;
    static final long S3 = 6203;

    public static VideoPosition pos(int x, int y, int width, int height) {
        VideoPosition p = new VideoPosition();
        p.mX = x;
        p.mY = y;
        p.mWidth = width;
        p.mHeight = height;
        return p;
    }

    /**
     * Shows the renderer, then creates and sizes its surface on the GL thread; it returns r so
     * construction can be chained.
     */
    static GLVideoRenderMultiVideo start(GLVideoRenderMultiVideo r, int width, int height) throws Exception {
        show(Robolectric.buildActivity(Activity.class).setup().get(), r);
        onGl(() -> {
            r.onSurfaceCreated(null, null);
            r.onSurfaceChanged(null, width, height);
        });
        return r;
    }

    // x, y (from the surface's bottom), width and height of a slot, or of the background.
    static int[] at(GLVideoRenderMultiVideo r, String name, int slot) throws Exception {
        Object f = field(r, name);
        // mBackGroundPosition is a single VideoPosition, so the slot index is ignored for it.
        VideoPosition p = (VideoPosition) (f instanceof VideoPosition[] ? ((VideoPosition[]) f)[slot] : f);
        return new int[] {p.mX, p.mY, p.mWidth, p.mHeight};
    }

    @Test
    public void paramsFormDrawsSlotsOverTheBackgroundEachWithItsScaleMode() throws Exception {
        YMultiVideoViewParams params = new YMultiVideoViewParams();
        params.mTotalVideoCnt = 3;
        // Three slots are given but only slots 0 and 1 get streams, so slot 2 stays empty.
        params.mDrawPosition = new VideoPosition[] {pos(0, 0, 640, 360), pos(640, 100, 320, 240), pos(0, 400, 200, 100)};
        params.background = Bitmap.createBitmap(16, 16, Bitmap.Config.RGB_565);
        params.backgroudPosition = pos(0, 20, 1280, 700);
        GLVideoRenderMultiVideo r = new GLVideoRenderMultiVideo(null, false, params);
        r.linkToStream(GROUP, S0, 0);
        r.linkToStream(GROUP, S1, 1);
        r.setScaleModeEx(1, ScaleMode.ClipToBounds);
        start(r, 1280, 720);
        VideoEngine.publishFrame(GROUP, S0, 48, 36, RED, 0);
        VideoEngine.publishFrame(GROUP, S1, 64, 36, VideoEngine.solidI420(64, 36, 41, 240, 110), 0);
        onGl(() -> r.onDrawFrame(null));

        // Slot 1's top-down y of 100 becomes 720 - 100 - 240 = 380 from the bottom.
        assertArrayEquals(new int[] {640, 380, 320, 240}, at(r, "mDrawPosition", 1));
        // The background's y becomes 720 - 20 - 700 = 0.
        assertArrayEquals(new int[] {0, 0, 1280, 700}, at(r, "mBackGroundPosition", 0));
        assertTrue((int) field(r, "mBackgroundTexture") > 0);
        // Slot 1 was drawn last, filling its 320x240 with the 16:9 picture.
        assertArrayEquals(new int[] {-53, 0, 426, 240}, region(r));
        assertPicture(r.getBitmapExt(0), 48, 36, Color.RED);
        assertPicture(r.getBitmapExt(1), 64, 36, Color.BLUE);
        // An empty slot yields a black bitmap of its slot's size, and an index past the slot count
        // yields null.
        assertPicture(r.getBitmapExt(2), 200, 100, Color.BLACK);
        assertNull(r.getBitmapExt(3));
        // A new surface gets a background made in its own context.
        Object background = field(r, "mBackground");
        onGl(() -> {
            r.onSurfaceCreated(null, null);
            r.onDrawFrame(null);
        });
        assertNotSame(background, field(r, "mBackground"));

        // After the unlink, a frame published for S0 no longer reaches the renderer's buffer.
        r.unLinkFromStream(GROUP, S0, 0);
        VideoEngine.publishFrame(GROUP, S0, 48, 36, RED, 40);
        assertFalse(r.getRenderFrameBuffer().hasFrame());
        r.release();
        // Release deletes the background texture, marked by -1, and drops the slot bitmaps.
        assertEquals(-1, (int) field(r, "mBackgroundTexture"));
        assertNull(r.getBitmapExt(1));
        // Drawing after release must still return without throwing.
        onGl(() -> r.onDrawFrame(null));
    }

    @Test
    public void singleSlotOfMinusTwoFillsTheSurface() throws Exception {
        YMultiVideoViewParams params = new YMultiVideoViewParams();
        params.mTotalVideoCnt = 1;
        // A width and height of -2 make the slot fill the whole surface, ignoring its x and y.
        params.mDrawPosition = new VideoPosition[] {pos(10, 10, -2, -2)};
        GLVideoRenderMultiVideo r = start(new GLVideoRenderMultiVideo(null, false, params), 800, 600);
        assertArrayEquals(new int[] {0, 0, 800, 600}, at(r, "mDrawPosition", 0));
    }

    @Test
    public void gridLaysItsSlotsOutForTheSurfaceSize() throws Exception {
        GLVideoRenderMultiVideo r = new GLVideoRenderMultiVideo(null, true, 2, 2, null);
        r.linkToStream(GROUP, S3, 3);
        start(r, 1280, 720);
        VideoEngine.publishFrame(GROUP, S3, 48, 36, RED, 0);
        onGl(() -> r.onDrawFrame(null));
        // Each 2x2 cell is 640x360; slot 0 is the top-left cell, so it sits 360 up from the
        // bottom, and slot 3 is the bottom-right cell.
        assertArrayEquals(new int[] {0, 360, 640, 360}, at(r, "mDrawPosition", 0));
        assertArrayEquals(new int[] {640, 0, 640, 360}, at(r, "mDrawPosition", 3));
        // 48x36 fits a 640x360 cell at scale 10 to 480x360, so x = 80.
        assertArrayEquals(new int[] {80, 0, 480, 360}, region(r));
        assertPicture(r.getBitmapExt(3), 48, 36, Color.RED);
        assertNull(r.getBitmapExt(4));

        // A portrait surface makes the cells 360x640, and the layout is redone at once.
        onGl(() -> r.onSurfaceChanged(null, 720, 1280));
        assertArrayEquals(new int[] {360, 0, 360, 640}, at(r, "mDrawPosition", 3));
        assertPicture(r.getBitmapExt(0), 360, 640, Color.BLACK);
    }
}
