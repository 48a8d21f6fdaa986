package com.yy.videoplayer.decoder;

public class SmoothnessCounter {
    private final long mIntervalMs;

    public SmoothnessCounter(long intervalMs) {
        mIntervalMs = intervalMs;
    }

    public boolean RenderOneFrame(long streamId, long nowMs) {
        return false;
    }

    public double ComputeCoefficientOfVariationAndReset() {
        return 0;
    }

    public long GetIntervalMilliTs() {
        return mIntervalMs;
    }

    public void ResetToInitialState() {
    }
}
