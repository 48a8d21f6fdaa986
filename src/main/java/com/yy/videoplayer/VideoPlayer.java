/*
 * Serves stream queries through one shared instance that forwards to a native method. When the
 * library is not loaded, or the method fails to link, the call logs an error and returns null
 * instead of throwing.
 */
package com.yy.videoplayer;

import com.yy.videoplayer.decoder.YYVideoLibMgr;
import com.yy.videoplayer.utils.YMFLog;

/**
 * Answers questions about a stream from the native engine.
 */
public class VideoPlayer {
    private static final VideoPlayer sInstance = new VideoPlayer();

    public enum VideoPlayerInfoEnum {
        RESOLUTION
    }

    public static VideoPlayer getInstance() {
        return sInstance;
    }

    /**
     * For RESOLUTION, "WIDTHxHEIGHT" of the stream's latest frame; null when unknown.
     */
    public String getPlayerInfo(long streamId, VideoPlayerInfoEnum info) {
        if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
            YMFLog.error(this, "[call] LoadLibarary failed, VideoPlayer.getPlayerInfo");
            return null;
        }
        try {
            // Only the ordinal crosses to native code, so reordering the enum's constants changes
            // what native code receives.
            return nativeGetPlayerInfo(streamId, info.ordinal());
        } catch (UnsatisfiedLinkError e) {
            YMFLog.error(this, "[call] LoadLibarary failed, VideoPlayer.getPlayerInfo " + e.getMessage());
        }
        return null;
    }

    private native String nativeGetPlayerInfo(long streamId, int info);
}
