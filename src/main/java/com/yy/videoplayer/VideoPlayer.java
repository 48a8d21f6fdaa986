package com.yy.videoplayer;

public class VideoPlayer {
    private static final VideoPlayer sInstance = new VideoPlayer();

    public enum VideoPlayerInfoEnum {
        RESOLUTION
    }

    public static VideoPlayer getInstance() {
        return sInstance;
    }

    public String getPlayerInfo(long streamId, VideoPlayerInfoEnum info) {
        return null;
    }
}
