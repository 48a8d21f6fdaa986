package com.yy.videoplayer.decoder;

public class PlayNotify {
    public interface PlayListner {
        void onVideoPlayStart(long userGroupId, long streamId);

        void onVideoPlayEnd(long userGroupId, long streamId);
    }

    public void Init() {
    }

    public void Release() {
    }

    public void setVideoIds(long userGroupId, long streamId) {
    }

    public void setPlayListner(PlayListner listner) {
    }

    public void DrawNotify() {
    }

    public void EndPlay(boolean unlinked) {
    }
}
