package com.yy.videoplayer.videoview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Looper;

import enginestub.VideoEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Arrays;

import static com.yy.videoplayer.videoview.YCustomGLVideoViewHighEGLExtTest.BLACK;
import static com.yy.videoplayer.videoview.YCustomGLVideoViewHighEGLExtTest.WHITE;
import static com.yy.videoplayer.videoview.YCustomGLVideoViewHighEGLExtTest.awaitReady;
import static com.yy.videoplayer.videoview.YCustomGLVideoViewHighEGLExtTest.checkDisplayRegions;
import static com.yy.videoplayer.videoview.YCustomGLVideoViewHighEGLExtTest.notices;
import static com.yy.videoplayer.videoview.YCustomGLVideoViewHighEGLExtTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class YCustomGLTextrueViewHighEGLTest {
    private static final long GROUP = 52;

    @Before
    public void pauseVsync() {
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void drawsItsStreamOnVsyncAsAnAppUsesIt() throws Exception {
        long stream = 5201;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        YCustomGLTextrueViewHighEGL view = new YCustomGLTextrueViewHighEGL(activity);
        awaitReady(view);
        YCustomGLVideoViewHighEGLExtTest.Recorder recorder = new YCustomGLVideoViewHighEGLExtTest.Recorder();
        view.setPlayListner(recorder);
        view.setVideoInfoCallback(recorder);
        view.linkToStream(GROUP, stream);
        SurfaceTexture texture = new SurfaceTexture(0);
        view.onSurfaceTextureAvailable(texture, 720, 1280);

        // Frames reach the view once its thread has linked; none is drawn until a vsync comes.
        for (int i = 0; i < 100 && view.getVideoScreenshot() == null; i++) {
            VideoEngine.publishFrame(GROUP, stream, 640, 480, BLACK, 40);
        }
        assertTrue(recorder.events.isEmpty());
        assertTrue(waitFor(() -> notices(VideoEngine.FIRST_FRAME_RENDER, stream) == 1));
        assertEquals(Arrays.asList("size 5201 640x480", "start 52 5201", "pts 5201 40"), recorder.events.subList(0, 3));
        assertEquals(1, notices(VideoEngine.FIRST_FRAME_SEE, stream));

        checkDisplayRegions(view, stream, (w, h) -> view.onSurfaceTextureSizeChanged(texture, w, h));
        assertNull(view.getVideoViewInfo(stream + 1));

        VideoEngine.publishFrame(GROUP, stream, 640, 480, WHITE, 80);
        assertTrue(waitFor(() -> recorder.events.contains("pts 5201 80")));
        Bitmap shot = view.getVideoScreenshot();
        assertEquals(640, shot.getWidth());
        assertEquals(480, shot.getHeight());
        assertEquals(Color.WHITE, shot.getPixel(320, 240));

        // A failed draw would drop the window surface, and the second frame would not be drawn.
        view.setVrStream(true);
        VideoEngine.publishFrame(GROUP, stream, 640, 480, WHITE, 120);
        assertTrue(waitFor(() -> recorder.events.contains("pts 5201 120")));
        VideoEngine.publishFrame(GROUP, stream, 640, 480, WHITE, 160);
        assertTrue(waitFor(() -> recorder.events.contains("pts 5201 160")));

        view.unLinkFromStream(GROUP, stream);
        assertTrue(waitFor(() -> recorder.events.contains("end 52 5201")));
        VideoEngine.publishFrame(GROUP, stream, 640, 480, BLACK, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        view.getVideoScreenshot();
        assertFalse(recorder.events.contains("pts 5201 200"));

        view.release();
        assertTrue(view.isReleased());
        assertNull(view.getVideoScreenshot());
    }
}
