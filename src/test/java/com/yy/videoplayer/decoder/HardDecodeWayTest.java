/*
 * Drives a HardDecodeWay, the object that draws one stream of a group, through surface changes,
 * redraws and frames published by the VideoEngine stub. It then checks the picture region the
 * staff reports and the callbacks a HardDecodeEvents recorder hears. The staff draws only while it
 * holds a surface, and its region answer becomes null once that surface is destroyed. Frames and
 * region updates arrive asynchronously, so results are polled with await instead of read once.
 */
package com.yy.videoplayer.decoder;

import static com.yy.videoplayer.decoder.HardDecodeEvents.await;
import static com.yy.videoplayer.decoder.HardDecodeEvents.region;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.View;

import com.yy.videoplayer.decoder.VideoConstant.ScaleMode;
import com.yy.videoplayer.videoview.YSpVideoView.OrientationType;

import enginestub.VideoEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HardDecodeWayTest {
    private static final long GROUP = 73;
    private final View mView = new View(RuntimeEnvironment.getApplication());
    /**
     * One Surface instance is reused because OnSurfaceDestroyed is matched against the exact
     * surface the staff holds.
     */
    private final Surface mSurface = new Surface(new SurfaceTexture(0));

    @Test
    public void turnsThePictureForForceAlwaysAndForAutoOnlyWhenItsShapeDiffersFromTheParents() throws Exception {
        long stream = 7301;
        HardDecodeWay staff = new HardDecodeWay(GROUP, stream);
        // The 320x180 frame is published before any surface change, so every case below lays out
        // the same landscape picture.
        VideoEngine.publishFrame(GROUP, stream, 320, 180, VideoEngine.solidI420(320, 180, 16, 128, 128), 1);
        // Example, Force 270 on 640x480: the turned picture is 180x320 and fits at scale 1.5 to
        // 270x480, with x = (640 - 270) / 2 = 185. For Auto on 360x640, the portrait parent
        // differs from the landscape picture, so it turns to 180x320 and fits at scale 2 to
        // 360x640.
        String[][] cases = {
                // orientation, angle, surface and parent width, height -> region of the 320x180 picture
                {"Force", "270", "640", "480", "185,0 270x480"},
                {"Auto", "90", "640", "360", "0,0 640x360"},
                {"Auto", "90", "360", "640", "0,0 360x640"},
                {"Force", "180", "640", "480", "0,60 640x360"},
        };
        for (String[] c : cases) {
            int width = Integer.parseInt(c[2]);
            int height = Integer.parseInt(c[3]);
            // Surface and parent sizes are passed equal, so each expected region is computed
            // against one box.
            staff.OnSurfaceChanged(mView, mSurface, width, height, width, height, Integer.parseInt(c[1]),
                    OrientationType.valueOf(c[0]), ScaleMode.AspectFit);
            // The region is updated asynchronously, so it is polled until it matches.
            await(c[4], () -> region(staff.getVideoViewInfo(stream)));
        }
        staff.release();
    }

    @Test
    public void drawsOnlyOnTheSurfaceItHolds_andAnswersViewInfoOnlyForItsStreamWhileHoldingOne() throws Exception {
        long stream = 7302;
        HardDecodeWay staff = new HardDecodeWay(GROUP, stream);
        HardDecodeEvents events = new HardDecodeEvents();
        // The recorder is a list whose toString, "[a, b]", is the string that await compares.
        staff.setVideoInfoCallback(events);
        staff.OnSurfaceChanged(mView, mSurface, 640, 360, 640, 360, 0, OrientationType.Normal, ScaleMode.AspectFit);
        VideoEngine.publishFrame(GROUP, stream, 320, 180, VideoEngine.solidI420(320, 180, 16, 128, 128), 1);
        // A new picture size is reported before the pts of the frame that carries it.
        await("[size 320x180, pts 1]", events::toString);
        assertEquals("0,0 640x360", region(staff.getVideoViewInfo(stream)));
        // Only the staff's own stream id gets an answer, and any other id gets null.
        assertNull(staff.getVideoViewInfo(stream + 1));

        // A different Surface instance leaves the held one in place, so the redraw still draws the
        // last frame, and a second "pts 1" is heard with no new size.
        staff.OnSurfaceDestroyed(new Surface(new SurfaceTexture(0)));
        staff.OnSurfaceRedraw();
        await("[size 320x180, pts 1, pts 1]", events::toString);

        staff.OnSurfaceDestroyed(mSurface);
        // Destroying the held surface clears the view info, polled until it reads null.
        await(null, () -> region(staff.getVideoViewInfo(stream)));
        VideoEngine.publishFrame(GROUP, stream, 160, 90, VideoEngine.solidI420(160, 90, 16, 128, 128), 2);
        staff.OnSurfaceRedraw();
        // Neither the frame nor the redraw is drawn without a surface: only holding one again draws.
        staff.OnSurfaceChanged(mView, mSurface, 640, 360, 640, 360, 0, OrientationType.Normal, ScaleMode.AspectFit);
        // Only one size and pts pair is added after the surface returns: the frame and redraw sent
        // while no surface was held did not draw on their own.
        String drawnOnce = "[size 320x180, pts 1, pts 1, size 160x90, pts 2]";
        await(drawnOnce, events::toString);
        staff.release();
        // Read again after release, the list is unchanged, so release caused no further draw.
        assertEquals(drawnOnce, events.toString());
    }
}
