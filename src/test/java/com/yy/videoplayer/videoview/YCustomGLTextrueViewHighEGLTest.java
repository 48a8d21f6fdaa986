/*
 * Runs the texture-view variant of the GL video view through the same app-like sequence as the
 * SurfaceView variant, reusing that test's helpers. Vsync is paused before each test, so frames
 * are drawn only while waitFor advances the main looper's clock. The test links a stream and hands
 * the view a SurfaceTexture, then checks the first-frame events and the display regions. It ends
 * with the shared screenshot, unlink, release and restart checks.
 */
package com.yy.videoplayer.videoview;

import android.app.Activity;
import android.graphics.SurfaceTexture;

import enginestub.VideoEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.Arrays;

import static com.yy.videoplayer.videoview.YCustomGLVideoViewHighEGLExtTest.BLACK;
import static com.yy.videoplayer.videoview.YCustomGLVideoViewHighEGLExtTest.awaitReady;
import static com.yy.videoplayer.videoview.YCustomGLVideoViewHighEGLExtTest.checkDisplayRegions;
import static com.yy.videoplayer.videoview.YCustomGLVideoViewHighEGLExtTest.checkShotUnlinkAndRelease;
import static com.yy.videoplayer.videoview.YCustomGLVideoViewHighEGLExtTest.notices;
import static com.yy.videoplayer.videoview.YCustomGLVideoViewHighEGLExtTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
        // The main looper has not been advanced, so no vsync has come and no listener event has
        // fired.
        assertTrue(recorder.events.isEmpty());
        // waitFor advances the looper, letting vsync arrive and the first frame render.
        assertTrue(waitFor(() -> notices(VideoEngine.FIRST_FRAME_RENDER, stream) == 1));
        // The size change is heard before play start, and play start before the first pts.
        assertEquals(Arrays.asList("size 5201 640x480", "start 52 5201", "pts 5201 40"), recorder.events.subList(0, 3));
        assertEquals(1, notices(VideoEngine.FIRST_FRAME_SEE, stream));

        // Resizes are fed through onSurfaceTextureSizeChanged on the same texture.
        checkDisplayRegions(view, stream, (w, h) -> view.onSurfaceTextureSizeChanged(texture, w, h));
        // A stream the view is not linked to has no view info.
        assertNull(view.getVideoViewInfo(stream + 1));

        checkShotUnlinkAndRelease(view, GROUP, stream, recorder);
    }
}
