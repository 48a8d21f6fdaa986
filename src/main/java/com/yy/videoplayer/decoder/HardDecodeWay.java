package com.yy.videoplayer.decoder;

import android.graphics.Bitmap;
import android.view.Surface;
import android.view.View;

import com.yy.videoplayer.videoview.IVideoInfoCallback;
import com.yy.videoplayer.videoview.YSpVideoView;
import com.yy.videoplayer.videoview.YspVideoViewInfo;

public class HardDecodeWay {
    public void SetPlayNotify(PlayNotify playNotify) {
    }

    public void setVrStream(boolean vrStream) {
    }

    public void OnSurfaceCreated() {
    }

    public void OnSurfaceChanged(View view, Surface surface, int width, int height, int parentWidth, int parentHeight,
                                 int rotateAngle, YSpVideoView.OrientationType orientationType, VideoConstant.ScaleMode scaleMode) {
    }

    public void OnSurfaceRedraw() {
    }

    public void OnSurfaceDestroyed(Surface surface) {
    }

    public void setVideoInfoCallback(IVideoInfoCallback callback) {
    }

    public Bitmap GetScreenShot() {
        return null;
    }

    public YspVideoViewInfo getVideoViewInfo(long streamId) {
        return null;
    }
}
