/*
 * Tests GLVideoRender in its two modes, named rgb and yuv here, drawing the same stream. It checks
 * engine notices, screenshots, the region for each scale mode and orientation, and that a stopped
 * renderer no longer takes frames. It also holds the helpers the multi-video test imports: one
 * shared GL thread, reflective field reading, region and bitmap checks, and a notice counter per
 * stream.
 */
package com.yy.videoplayer.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import com.yy.videoplayer.decoder.VideoConstant.ScaleMode;
import com.yy.videoplayer.decoder.VideoSizeUtils;
import com.yy.videoplayer.videoview.YSpVideoView.OrientationType;

import enginestub.VideoEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GLVideoRenderTest {
    static final long GROUP = 61;
    static final long STREAM = 6101;
    /**
     * A 48x36 solid I420 frame that assertPicture reads back as Color.RED.
     */
    static final byte[] RED = VideoEngine.solidI420(48, 36, 81, 90, 240);

    // Android calls a renderer on its GLSurfaceView's own thread.
    static final ExecutorService GL = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GLThread 61");
        t.setDaemon(true);
        return t;
    });

    static void onGl(Runnable r) throws Exception {
        // get waits up to 10 s and rethrows any failure of r, wrapped in an ExecutionException.
        GL.submit(r).get(10, TimeUnit.SECONDS);
    }

    static void show(Activity activity, GLSurfaceView.Renderer renderer) {
        GLSurfaceView view = new GLSurfaceView(activity);
        view.setEGLContextClientVersion(2);
        view.setRenderer(renderer);
        activity.addContentView(view, new ViewGroup.LayoutParams(-1, -1));
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field declared in a superclass is
        // not found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    // The picture's region on the surface, as the renderer's monitor computed it.
    static int[] region(Object renderer) throws Exception {
        VideoSizeUtils.Size s = (VideoSizeUtils.Size) field(field(renderer, "mMonitor"), "mRegion");
        return new int[] {s.x, s.y, s.width, s.height};
    }

    static void assertPicture(Bitmap bmp, int width, int height, int color) {
        assertEquals(width, bmp.getWidth());
        assertEquals(height, bmp.getHeight());
        // The centre pixel is sampled, away from any edge.
        assertEquals(color, bmp.getPixel(width / 2, height / 2));
    }

    static int notices(String kind, long stream) {
        int count = 0;
        for (VideoEngine.Notice n : VideoEngine.notices(kind)) {
            // Only notices for the given stream count, so other tests' streams do not affect
            // totals.
            count += n.streamId == stream ? 1 : 0;
        }
        return count;
    }

    @Test
    public void drawsRgb565AndI420FramesFollowsScaleAndOrientationAndStops() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GLVideoRender rgb = new GLVideoRender(null, false);
        GLVideoRender yuv = new GLVideoRender(null, true);
        // Both renderers link to the same stream, so each published frame reaches both.
        for (GLVideoRender r : new GLVideoRender[] {rgb, yuv}) {
            show(activity, r);
            r.linkToStream(GROUP, STREAM);
            onGl(() -> {
                r.onSurfaceCreated(null, null);
                r.onSurfaceChanged(null, 1280, 720);
            });
        }
        for (int pts = 0; pts <= 500; pts += 500) {
            VideoEngine.publishFrame(GROUP, STREAM, 48, 36, RED, pts);
            onGl(() -> {
                rgb.onDrawFrame(null);
                yuv.onDrawFrame(null);
            });
        }
        // Two first-frame notices means one per renderer, and four render notices are two frames
        // times two renderers.
        assertEquals(2, notices(VideoEngine.FIRST_FRAME_SEE, STREAM));
        assertEquals(4, notices(VideoEngine.VIDEO_RENDER, STREAM));
        for (GLVideoRender r : new GLVideoRender[] {rgb, yuv}) {
            assertPicture(r.getBitmap(), 48, 36, Color.RED);
            // 48x36 fits 1280x720 at scale 20 to 960x720, so x = (1280 - 960) / 2 = 160.
            assertArrayEquals(new int[] {160, 0, 960, 720}, region(r));
        }

        rgb.setScaleMode(ScaleMode.ClipToBounds);
        VideoEngine.publishFrame(GROUP, STREAM, 48, 36, RED, 1000);
        onGl(() -> rgb.onDrawFrame(null));
        // ClipToBounds scales by max(1280/48, 720/36) = 26.67, giving height 960 and y = (720 -
        // 960) / 2 = -120.
        assertArrayEquals(new int[] {0, -120, 1280, 960}, region(rgb));
        rgb.setOrientation(OrientationType.Force, 90, true);
        // Turned, the picture is 36x48 and scales by 1280/36 = 35.56 to 1280x1706, so y = (720 -
        // 1706) / 2 = -493; the adjust flag applies it without a draw.
        assertArrayEquals(new int[] {0, -493, 1280, 1706}, region(rgb));

        rgb.stopRender();
        VideoEngine.publishFrame(GROUP, STREAM, 48, 36, RED, 1500);
        onGl(() -> {
            rgb.onDrawFrame(null);
            yuv.onDrawFrame(null);
        });
        // The stopped renderer still holds the new frame after its draw call, while the running
        // one drew it and holds none.
        assertTrue(rgb.getRenderFrameBuffer().hasFrame());
        assertFalse(yuv.getRenderFrameBuffer().hasFrame());
    }
}
