/*
 * Checks that VideoDecoderCenterExt hands a started hard-decode staff to a view only while that
 * view is linked to the stream. It also checks that stopping the stream drops the staff from the
 * center and later clears its screenshot. The view is a lambda that counts each call of its one
 * method, and the VideoEngine stub starts, feeds and stops the stream. Link and Unlink are static,
 * so the test unlinks at the end.
 */
package com.yy.videoplayer.decoder;

import static com.yy.videoplayer.decoder.HardDecodeEvents.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.yy.videoplayer.videoview.YLightweightVideoViewExt;

import enginestub.VideoEngine;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoDecoderCenterExtTest {
    private static final long GROUP = 74;
    private static final long STREAM = 7401;

    @Test
    public void handsAStartedStaffOnlyToAViewStillLinked_andStoppingReleasesIt() throws Exception {
        AtomicInteger holds = new AtomicInteger();
        YLightweightVideoViewExt view = holds::incrementAndGet;
        VideoDecoderCenterExt.Link(STREAM, view);
        // Unlinked before the start, the view must receive nothing.
        VideoDecoderCenterExt.Unlink(STREAM);
        VideoEngine.startHardStream(GROUP, STREAM);
        assertEquals(0, holds.get());
        // Stopping here lets the next start begin from no staff.
        VideoEngine.stopHardStream(STREAM);

        VideoDecoderCenterExt.Link(STREAM, view);
        VideoEngine.startHardStream(GROUP, STREAM);
        // Linked at start time, the view is handed the staff exactly once.
        assertEquals(1, holds.get());
        HardDecodeWay staff = VideoDecoderCenterExt.getDecoderStaff(STREAM);
        VideoEngine.publishFrame(GROUP, STREAM, 32, 18, VideoEngine.solidI420(32, 18, 16, 128, 128), 1);
        // The screenshot is read right after publishing, so the staff already holds the frame.
        assertNotNull(staff.GetScreenShot());

        VideoEngine.stopHardStream(STREAM);
        // The center forgets the staff at once, while its screenshot clears later and is polled.
        assertNull(VideoDecoderCenterExt.getDecoderStaff(STREAM));
        await(null, staff::GetScreenShot);
        // Unlinking removes the view from the static link table so no later test sees it.
        VideoDecoderCenterExt.Unlink(STREAM);
    }
}
