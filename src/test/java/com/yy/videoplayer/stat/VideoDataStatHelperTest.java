/*
 * Checks that VideoDataStatHelper.getFluency rates the spread of the wall-clock gaps between
 * addPtsToList calls within a stream's window, and that clearPtsTimes starts the stream over.
 */
package com.yy.videoplayer.stat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VideoDataStatHelperTest {
    @Test
    public void fluencyIsTheSpreadOfCallIntervalsInTheWindowAndClearStartsOver() throws Exception {
        long stream = 4401;
        VideoDataStatHelper.clearPtsTimes(stream);
        VideoDataStatHelper.addPtsToList(stream, 40); // no interval yet
        VideoDataStatHelper.addPtsToList(stream, 80); // opens the window, its interval is dropped
        VideoDataStatHelper.addPtsToList(stream, 120); // about 0 ms
        // A single interval in the window gives no rating, so the result is -1.
        assertEquals(-1, VideoDataStatHelper.getFluency(stream));
        Thread.sleep(100);
        VideoDataStatHelper.addPtsToList(stream, 160); // about 100 ms
        int fluency = VideoDataStatHelper.getFluency(stream); // about 100 %
        // The intervals are about 0 and 100 ms; the bounds are loose because sleep timing varies.
        assertTrue("fluency " + fluency, fluency >= 50 && fluency <= 100);

        VideoDataStatHelper.clearPtsTimes(stream);
        assertEquals(-1, VideoDataStatHelper.getFluency(stream));
        VideoDataStatHelper.addPtsToList(stream, 200);
        VideoDataStatHelper.addPtsToList(stream, 240);
        VideoDataStatHelper.addPtsToList(stream, 280);
        // After clearing, three calls again yield -1, just as at the start.
        assertEquals(-1, VideoDataStatHelper.getFluency(stream));
    }
}
