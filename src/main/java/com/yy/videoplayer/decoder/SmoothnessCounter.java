package com.yy.videoplayer.decoder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Measures how even the render intervals are: each stream's gap between drawn frames is collected
 * over windows of intervalMs, and a window's result is the gaps' standard deviation over their mean.
 */
public class SmoothnessCounter {
    private final long mIntervalMs;

    private HashMap<Long, Long> mLastFrameMs = new HashMap<Long, Long>();
    private ArrayList<Long> mGaps = new ArrayList<Long>();
    private long mWindowStartMs = -1;
    private long mLastNowMs = -1;

    public SmoothnessCounter(long intervalMs) {
        mIntervalMs = intervalMs;
    }

    /**
     * Records the gap since the stream's previous frame; returns true once the current window has
     * lasted intervalMs.
     */
    public boolean RenderOneFrame(long streamId, long nowMs) {
        Long last = mLastFrameMs.put(streamId, nowMs);
        if (last != null) {
            mGaps.add(nowMs - last);
        }
        if (mWindowStartMs < 0) {
            mWindowStartMs = nowMs;
        }
        mLastNowMs = nowMs;
        return nowMs - mWindowStartMs >= mIntervalMs;
    }

    /**
     * The coefficient of variation of the window's gaps, 0 with fewer than two gaps. The next
     * window starts at the last frame recorded.
     */
    public double ComputeCoefficientOfVariationAndReset() {
        double coef = 0;
        int count = mGaps.size();
        if (count >= 2) {
            double sum = 0;
            for (long gap : mGaps) {
                sum += gap;
            }
            double mean = sum / count;
            double var = 0;
            for (long gap : mGaps) {
                var += (gap - mean) * (gap - mean);
            }
            if (mean > 0) {
                coef = Math.sqrt(var / count) / mean;
            }
        }
        mGaps.clear();
        mWindowStartMs = mLastNowMs;
        return coef;
    }

    public long GetIntervalMilliTs() {
        return mIntervalMs;
    }

    public void ResetToInitialState() {
        mLastFrameMs.clear();
        mGaps.clear();
        mWindowStartMs = -1;
        mLastNowMs = -1;
    }
}
