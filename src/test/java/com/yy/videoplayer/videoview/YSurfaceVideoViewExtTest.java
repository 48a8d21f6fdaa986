/*
 * Drives a YSurfaceVideoViewExt through a hard-decoded stream that it links before the stream
 * starts. The view gets a surface and a 640 x 480 parent, and the stub engine starts the stream
 * and publishes frames. The test checks the recorded events, the region each geometry change gives
 * and the screenshot. It then checks what is left after the surface is lost and remade, after an
 * unlink and after a release. Each check rests on the state the earlier steps left, so the steps
 * must keep their order.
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
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.yy.videoplayer.decoder.HardDecodeEvents;
import com.yy.videoplayer.decoder.HardDecodeWay;
import com.yy.videoplayer.decoder.VideoConstant.ScaleMode;
import com.yy.videoplayer.decoder.VideoDecoderCenterExt;
import com.yy.videoplayer.videoview.YSpVideoView.OrientationType;

import enginestub.VideoEngine;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YSurfaceVideoViewExtTest {
    private static final long GROUP = 71;
    private static final long STREAM = 7101;

    @Test
    public void linkedBeforeTheStreamStarts_drawsItsFramesInTheRegionItsGeometryGives() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        YSurfaceVideoViewExt view = new YSurfaceVideoViewExt(activity);
        activity.setContentView(view);
        // Every holder method except getSurface answers null through the proxy below, so a call to
        // one that returns a primitive, such as isCreating, would throw a NullPointerException.
        Surface surface = new Surface(new SurfaceTexture(0));
        // Robolectric's holder has no Surface; this one gives the view a Surface as Android's does.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (p, method, args) -> method.getName().equals("getSurface") ? surface : null);
        HardDecodeEvents events = new HardDecodeEvents();
        view.setPlayListner(events);
        view.setVideoInfoCallback(events);
        view.linkToStream(GROUP, STREAM);
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 480);
        view.onParentSizeChanged(640, 480);

        // The stream starts only after the link and the surface are in place, which is the case
        // this test covers; startHardStream has the decoder center start the stream's staff.
        VideoEngine.startHardStream(GROUP, STREAM);
        VideoEngine.publishFrame(GROUP, STREAM, 320, 180, VideoEngine.solidI420(320, 180, 81, 90, 240), 40);
        await("[size 320x180, start 7101, pts 40]", events::toString);
        // The picture is fitted whole: 320 x 180 at scale 2 gives 640 x 360, placed at y (480 -
        // 360) / 2 = 60.
        await("0,60 640x360", () -> region(view.getVideoViewInfo(STREAM)));
        assertNull(view.getVideoViewInfo(STREAM + 1));

        view.setScaleMode(ScaleMode.ClipToBounds);
        // ClipToBounds fills the surface: scale 480 / 180 gives 853 x 480 once the fraction is
        // dropped, and x is (640 - 853) / 2, which is -106.
        await("-106,0 853x480", () -> region(view.getVideoViewInfo(STREAM)));
        view.setOrientation(OrientationType.Force, 90, true);
        // A forced 90-degree turn makes the picture 180 x 320; filling 640 x 480 needs scale 640 /
        // 180, which gives 640 x 1137 at y (480 - 1137) / 2, which is -328.
        await("0,-328 640x1137", () -> region(view.getVideoViewInfo(STREAM)));
        view.onParentSizeChanged(320, 480);
        // The 320 x 480 parent is centred in the 640 x 480 surface at x 160, and the 180 x 320
        // picture fills it at 320 x 568, so y is (480 - 568) / 2, which is -44.
        await("160,-44 320x568", () -> region(view.getVideoViewInfo(STREAM)));

        // The screenshot keeps the decoded 320 x 180 size rather than the rotated or scaled one.
        Bitmap screenshot = view.getVideoScreenshot();
        assertEquals(320, screenshot.getWidth());
        assertEquals(180, screenshot.getHeight());
        assertEquals(Color.RED, screenshot.getPixel(100, 100));

        view.surfaceDestroyed(holder);
        // Without a surface the stream has no region; once the surface is remade at its old size,
        // the test expects the last geometry back.
        await(null, () -> region(view.getVideoViewInfo(STREAM)));
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 480);
        await("160,-44 320x568", () -> region(view.getVideoViewInfo(STREAM)));
        // The new surface's frames reach the info callback again.
        VideoEngine.publishFrame(GROUP, STREAM, 320, 180, VideoEngine.solidI420(320, 180, 81, 90, 240), 80);
        await(true, () -> events.contains("pts 80"));

        // The staff is fetched before the unlink so that its view info can still be checked after
        // the view lets go of the stream.
        HardDecodeWay staff = VideoDecoderCenterExt.getDecoderStaff(STREAM);
        view.unLinkFromStream(GROUP, STREAM);
        // The end is expected as the last event at once, without waiting.
        assertEquals("end 7101", events.get(events.size() - 1));
        await(null, () -> region(staff.getVideoViewInfo(STREAM)));
        assertNull(view.getVideoScreenshot());

        view.release();
        assertTrue(view.isReleased());
        view.setPlayListner(events);
        VideoEngine.stopHardStream(STREAM);
        assertNull(VideoDecoderCenterExt.getDecoderStaff(STREAM));
    }
}
