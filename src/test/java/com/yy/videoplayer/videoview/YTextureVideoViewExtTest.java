/*
 * Drives a YTextureVideoViewExt that links to a hard-decoded stream after the stream has started,
 * using a 480 x 640 texture and parent. The test checks the recorded events, the region that each
 * orientation, texture size and scale change gives, and the screenshot. It then checks the view's
 * state after its texture is destroyed and made available again, after the unlink and after
 * release.
 */
package com.yy.videoplayer.videoview;

import static com.yy.videoplayer.decoder.HardDecodeEvents.await;
import static com.yy.videoplayer.decoder.HardDecodeEvents.region;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;

import com.yy.videoplayer.decoder.HardDecodeEvents;
import com.yy.videoplayer.decoder.VideoConstant.ScaleMode;
import com.yy.videoplayer.decoder.VideoDecoderCenterExt;
import com.yy.videoplayer.videoview.YSpVideoView.OrientationType;

import enginestub.VideoEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YTextureVideoViewExtTest {
    private static final long GROUP = 72;
    private static final long STREAM = 7201;

    @Test
    public void linkedAfterTheStreamStarts_drawsItsFramesInTheRegionItsGeometryGives() throws Exception {
        // The stream starts before the view exists, which is the case this test covers; the link
        // comes only after the texture and parent size are set.
        VideoEngine.startHardStream(GROUP, STREAM);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        YTextureVideoViewExt view = new YTextureVideoViewExt(activity);
        activity.setContentView(view);
        HardDecodeEvents events = new HardDecodeEvents();
        view.setPlayListner(events);
        view.setVideoInfoCallback(events);
        SurfaceTexture texture = new SurfaceTexture(0);
        view.onSurfaceTextureAvailable(texture, 480, 640);
        view.onParentSizeChanged(480, 640);
        view.linkToStream(GROUP, STREAM);

        VideoEngine.publishFrame(GROUP, STREAM, 320, 180, VideoEngine.solidI420(320, 180, 41, 240, 110), 40);
        await("[size 320x180, start 7201, pts 40]", events::toString);
        // 320 x 180 fitted into 480 x 640 uses scale 1.5, which gives 480 x 270 at y (640 - 270) /
        // 2 = 185.
        await("0,185 480x270", () -> region(view.getVideoViewInfo(STREAM)));
        view.setOrientation(OrientationType.Auto, 270, true);
        // A 270-degree turn makes the picture 180 x 320; scale min(480 / 180, 640 / 320) = 2 gives
        // 360 x 640 at x (480 - 360) / 2 = 60.
        await("60,0 360x640", () -> region(view.getVideoViewInfo(STREAM)));
        view.onSurfaceTextureSizeChanged(texture, 600, 640);
        // The texture widens to 600 while the parent stays 480 wide, so the parent is centred at x
        // 60 and the picture moves to 60 + 60 = 120.
        await("120,0 360x640", () -> region(view.getVideoViewInfo(STREAM)));
        view.setScaleMode(ScaleMode.FillParent);
        // FillParent stretches the picture over the whole 480 x 640 parent, which is still at x 60
        // in the 600-wide texture.
        await("60,0 480x640", () -> region(view.getVideoViewInfo(STREAM)));
        assertNull(view.getVideoViewInfo(STREAM + 1));

        Bitmap screenshot = view.getVideoScreenshot();
        assertEquals(320, screenshot.getWidth());
        assertEquals(180, screenshot.getHeight());
        assertEquals(Color.BLUE, screenshot.getPixel(100, 100));

        // The view answers true for the destroyed texture, and its region is expected to be null
        // until a texture is available again.
        assertTrue(view.onSurfaceTextureDestroyed(texture));
        await(null, () -> region(view.getVideoViewInfo(STREAM)));
        view.onSurfaceTextureAvailable(texture, 600, 640);
        VideoEngine.publishFrame(GROUP, STREAM, 320, 180, VideoEngine.solidI420(320, 180, 41, 240, 110), 80);
        await(true, () -> events.contains("pts 80"));
        // The unlink without arguments ends the linked stream, and the end is expected as the last
        // event at once.
        view.unLinkFromStream();
        assertEquals("end 7201", events.get(events.size() - 1));
        assertNull(view.getVideoScreenshot());

        view.release();
        assertTrue(view.isReleased());
        view.setPlayListner(events);
        VideoEngine.stopHardStream(STREAM);
        assertNull(VideoDecoderCenterExt.getDecoderStaff(STREAM));
    }
}
