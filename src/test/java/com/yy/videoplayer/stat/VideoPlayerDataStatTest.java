/*
 * Checks the audience report of VideoPlayerDataStat, a string of ampersand-separated key=value
 * pairs that parse splits into a map. The first test draws six frames through a GL video view and
 * checks that the report carries frame rate, fluency, resolution, CPU values, draw timing and
 * frame counts. It also checks that reading the report starts a new period with those counts
 * reset. The second test feeds pts values directly to check how gaps are grouped into windows and
 * when the windows are flushed into dr47. holder and waitFor support the view test.
 */
package com.yy.videoplayer.stat;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.yy.videoplayer.decoder.PlayNotify;
import com.yy.videoplayer.decoder.ViewLiveStatManager;
import com.yy.videoplayer.utils.CPUTool;
import com.yy.videoplayer.videoview.YCustomGLVideoViewHighEGLExt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import enginestub.VideoEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerDataStatTest {
    private static final long GROUP = 4100;
    private static final long STREAM = 4101;

    @Test
    public void audienceReportCarriesWhatTheViewDrewAndEachReportStartsANewPeriod() throws Exception {
        VideoPlayerDataStat stat = VideoPlayerDataStat.getInstance();
        stat.clearVideoRenderPtsStatistics(STREAM); // the pts windows are shared by all streams
        // The report is read once and discarded so that counts from earlier tests do not reach the
        // first period.
        stat.getAudienceVideoData(STREAM); // closes whatever period came before
        YCustomGLVideoViewHighEGLExt view = new YCustomGLVideoViewHighEGLExt(Robolectric.buildActivity(Activity.class).setup().get());
        final AtomicBoolean ended = new AtomicBoolean();
        view.setPlayListner(new PlayNotify.PlayListner() {
            public void onVideoPlayStart(long userGroupId, long streamId) {
                try {
                    // The sleep falls inside the first draw, which is why dr15 is later required
                    // to be at least 100.
                    Thread.sleep(100); // makes the first draw take at least 100 ms
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            public void onVideoPlayEnd(long userGroupId, long streamId) {
                ended.set(true);
            }
        });
        SurfaceHolder holder = holder();
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, 0, 320, 240);
        view.linkToStream(GROUP, STREAM);
        view.getVideoScreenshot(); // returns once the render thread handled the link
        byte[] picture = VideoEngine.solidI420(64, 48, 120, 100, 140);
        // The pts run from 250 to 1500 in steps of 250, and waiting for each draw plus 200 ms
        // keeps the rate near 4 per second.
        for (int i = 1; i <= 6; i++) { // 4 fps for over a second; the pts window closes at 1500
            VideoEngine.publishFrame(GROUP, STREAM, 64, 48, picture, 250 * i);
            final long drawn = i;
            // Waits until the view's drawn count reaches i, so frames are never published faster
            // than they are drawn.
            waitFor(() -> drawn == (Long) ViewLiveStatManager.getInstace().getLiveStatContent().get(ViewLiveStatManager.FrameDrawnCount));
            Thread.sleep(200);
        }

        Map<String, String> first = parse(stat.getAudienceVideoData(STREAM));
        int fps = Integer.parseInt(first.get("dr2"));
        // The bounds are loose because the rate depends on thread timing.
        assertTrue("fps " + fps, fps > 1 && fps <= 6);
        int fluency = Integer.parseInt(first.get("dr7"));
        assertTrue("fluency " + fluency, fluency >= 0 && fluency <= 1000);
        assertEquals("64x48", first.get("dr8"));
        assertEquals(CPUTool.getCpuInfo(), first.get("dr3"));
        assertEquals(CPUTool.getCurCpuFreq(), first.get("dr4"));
        assertEquals(CPUTool.getMaxCpuFreq(), first.get("dr43"));
        assertEquals(CPUTool.getMinCpuFreq(), first.get("dr44"));
        assertTrue(Float.parseFloat(first.get("dr14")) > 0);
        assertTrue(Long.parseLong(first.get("dr15")) >= 100);
        assertEquals("3", first.get("dr13"));
        assertEquals("6", first.get(ViewLiveStatManager.FrameTakenCount));
        assertEquals("6", first.get(ViewLiveStatManager.FrameDrawnCount));
        assertEquals("0", first.get(ViewLiveStatManager.NoFrameCount));

        view.unLinkFromStream(GROUP, STREAM); // flushes the stream's pts windows
        waitFor(ended::get);
        Map<String, String> second = parse(stat.getAudienceVideoData(STREAM));
        // Every gap in this period was 250, so the windows flushed on unlink report "250-".
        assertEquals("250-", second.get("dr47"));
        assertEquals("0", second.get(ViewLiveStatManager.FrameTakenCount));
        assertEquals("0", second.get(ViewLiveStatManager.FrameDrawnCount));
        // The first report began a new period, so the counts and draw timing now read zero.
        assertEquals("0.0", second.get("dr14"));
        assertEquals("0", second.get("dr15"));
        view.release();
    }

    @Test
    public void ptsWindowsCloseAfter1000AndFlushAfter20WindowsOrOnClear() {
        long stream = 4102;
        VideoPlayerDataStat stat = VideoPlayerDataStat.getInstance();
        stat.clearVideoRenderPtsStatistics(stream);
        for (long pts = 1000; pts <= 21800; pts += 40) {
            // Skips 2160 through 2280, so 2120 is followed by 2320, a gap of 200 in the second
            // window.
            if (pts > 2120 && pts < 2320) {
                continue; // a 200 gap in window 2
            }
            stat.putVideoRenderPtsStatistics(stream, pts, false);
        }
        StringBuilder twenty = new StringBuilder("40-200-");
        for (int i = 0; i < 18; i++) {
            twenty.append("40-");
        }
        // The second of the twenty windows reports its 200 gap; every other window reports 40.
        assertEquals(twenty.toString(), parse(stat.getAudienceVideoData(stream)).get("dr47"));

        // pts 30000 to 31040 in steps of 80 seed a new start and then close one window with gaps
        // of 80.
        for (long pts = 30000; pts <= 31040; pts += 80) { // seeds anew, then one window
            stat.putVideoRenderPtsStatistics(stream, pts, false);
        }
        // That single window is not flushed yet, so the report still carries the twenty windows
        // from before.
        assertEquals(twenty.toString(), parse(stat.getAudienceVideoData(stream)).get("dr47"));
        stat.clearVideoRenderPtsStatistics(stream);
        // Clearing the stream flushes the pending window, so the next report holds only "80-".
        assertEquals("80-", parse(stat.getAudienceVideoData(stream)).get("dr47"));
    }

    static Map<String, String> parse(String report) {
        Map<String, String> values = new HashMap<String, String>();
        // substring(1) drops the report's leading separator before the pairs are split on &.
        for (String pair : report.substring(1).split("&")) {
            int eq = pair.indexOf('=');
            values.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return values;
    }

    public static SurfaceHolder holder() {
        // A real Surface over a SurfaceTexture, returned by a holder that needs no SurfaceView.
        final Surface surface = new Surface(new SurfaceTexture(0));
        return new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms and fails the test through the assertion once 10 seconds have passed.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
