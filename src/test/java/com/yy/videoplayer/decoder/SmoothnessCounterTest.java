/*
 * Checks SmoothnessCounter's windowed measure of frame pacing. Each stream's consecutive render
 * times give gaps. RenderOneFrame returns true once a window of the given length has elapsed, and
 * ComputeCoefficientOfVariationAndReset returns the standard deviation of the window's gaps over
 * their mean and starts the next window.
 */
package com.yy.videoplayer.decoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SmoothnessCounterTest {
    @Test
    public void windowsGiveTheDeviationOfEachStreamsGapsOverTheirMean() {
        SmoothnessCounter counter = new SmoothnessCounter(100);
        assertFalse(counter.RenderOneFrame(1, 1000));
        assertFalse(counter.RenderOneFrame(1, 1020));
        assertFalse(counter.RenderOneFrame(2, 1050)); // another stream's first frame: no gap
        // 1100 - 1000 reaches the window length of 100, so this frame closes the window.
        assertTrue(counter.RenderOneFrame(1, 1100));
        // Gaps 20 and 80 have mean 50 and deviations of 30 each, so 30 / 50 = 0.6.
        assertEquals(0.6, counter.ComputeCoefficientOfVariationAndReset(), 1e-9); // gaps 20, 80

        // The new window starts at 1100, so 1150 does not close it; stream 2's gap is 1150 - 1050
        // = 100.
        assertFalse(counter.RenderOneFrame(2, 1150)); // the next window starts at 1100
        assertTrue(counter.RenderOneFrame(1, 1200));
        assertEquals(0, counter.ComputeCoefficientOfVariationAndReset(), 1e-9); // gaps 100, 100

        assertTrue(counter.RenderOneFrame(1, 1400));
        // A single gap of 200 has no spread, so the result is 0.
        assertEquals(0, counter.ComputeCoefficientOfVariationAndReset(), 1e-9); // one gap only

        // The reset drops the last render times, so 5000 counts as a first frame and yields no
        // gap.
        counter.ResetToInitialState();
        assertFalse(counter.RenderOneFrame(1, 5000));
        assertTrue(counter.RenderOneFrame(1, 5100));
        assertEquals(0, counter.ComputeCoefficientOfVariationAndReset(), 1e-9); // the 3600 gap was forgotten
    }
}
