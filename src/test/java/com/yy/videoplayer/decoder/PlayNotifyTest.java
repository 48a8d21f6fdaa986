/*
 * Checks when YCustomGLVideoViewHighEGLExt tells its PlayNotify listener that playback starts and
 * ends. Start is heard when a frame of the linked stream is first drawn. End is heard on unlink,
 * or when the view is linked to a different stream. Frames come from the VideoEngine stub and the
 * surface holder from the stat test helpers, and waitFor polls the size of the heard list between
 * steps.
 */
package com.yy.videoplayer.decoder;

import android.app.Activity;
import android.view.SurfaceHolder;

import com.yy.videoplayer.videoview.YCustomGLVideoViewHighEGLExt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import enginestub.VideoEngine;

import static com.yy.videoplayer.stat.VideoPlayerDataStatTest.holder;
import static com.yy.videoplayer.stat.VideoPlayerDataStatTest.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PlayNotifyTest {
    @Test
    public void listenerHearsStartOnFirstDrawAndEndOnUnlinkOrLinkElsewhere() throws Exception {
        // A copy-on-write list lets this thread read it while listener calls add to it.
        final List<String> heard = new CopyOnWriteArrayList<String>();
        YCustomGLVideoViewHighEGLExt view = new YCustomGLVideoViewHighEGLExt(Robolectric.buildActivity(Activity.class).setup().get());
        view.setPlayListner(new PlayNotify.PlayListner() {
            public void onVideoPlayStart(long userGroupId, long streamId) {
                heard.add("start " + userGroupId + " " + streamId);
            }

            public void onVideoPlayEnd(long userGroupId, long streamId) {
                heard.add("end " + userGroupId + " " + streamId);
            }
        });
        SurfaceHolder holder = holder();
        view.surfaceCreated(holder);
        // A surface change before any link or frame must produce no start.
        view.surfaceChanged(holder, 0, 320, 240); // nothing to draw yet
        byte[] picture = VideoEngine.solidI420(32, 32, 60, 128, 128);

        view.linkToStream(4200, 4201);
        view.getVideoScreenshot(); // returns once the render thread handled what came before
        // The first drawn frame of 4201 triggers its start.
        VideoEngine.publishFrame(4200, 4201, 32, 32, picture, 40);
        waitFor(() -> heard.size() == 1);
        // Linking a different stream ends the previous one without an explicit unlink.
        view.linkToStream(4200, 4202);
        waitFor(() -> heard.size() == 2); // heard after the view linked 4202
        VideoEngine.publishFrame(4200, 4202, 32, 32, picture, 40);
        waitFor(() -> heard.size() == 3);
        view.unLinkFromStream(4200, 4202);
        waitFor(() -> heard.size() == 4);
        // Redrawing the last picture after the unlink adds no second start for 4202, as the exact
        // list below shows.
        view.surfaceChanged(holder, 0, 320, 240); // redraws the last picture after the unlink
        view.getVideoScreenshot();
        assertEquals(Arrays.asList("start 4200 4201", "end 4200 4201", "start 4200 4202", "end 4200 4202"), heard);
        view.release();
    }
}
