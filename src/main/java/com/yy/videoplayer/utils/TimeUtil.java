/*
 * Both methods read elapsedRealtime; getTickCount casts to int, wrapping after about 24.8 days.
 */
package com.yy.videoplayer.utils;

import android.os.SystemClock;

/**
 * Monotonic milliseconds since boot.
 */
public class TimeUtil {
    public static int getTickCount() {
        return (int) SystemClock.elapsedRealtime();
    }

    public static long getTickCountLong() {
        return SystemClock.elapsedRealtime();
    }
}
