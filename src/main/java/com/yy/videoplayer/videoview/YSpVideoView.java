/*
 * Declares the operations every video view gives the application: lifecycle, scaling and
 * orientation, screenshots, and linking to or from streams. The Ext variants take an extra
 * videoIndex argument.
 */
package com.yy.videoplayer.videoview;

import android.graphics.Bitmap;

import com.yy.videoplayer.decoder.PlayNotify;
import com.yy.videoplayer.decoder.VideoConstant;
import com.yy.videoplayer.render.YYSoftDecRender;

/**
 * What every video view offers the application.
 */
public interface YSpVideoView {
    /**
     * The kind of view a getViewType call reports.
     */
    enum ViewType {
        CustomGLView,
        SFView,
        SFHardView,
        TXHardView
    }

    /**
     * Passed to setOrientation together with a rotation angle and whether to adjust immediately.
     */
    enum OrientationType {
        Normal,
        Auto,
        Force
    }

    void init();

    void release();

    boolean isReleased();

    void onPause();

    void onResume();

    ViewType getViewType();

    YYSoftDecRender getRenderFrameBuffer();

    void setVrStream(boolean vrStream);

    void stopRender();

    /**
     * Returns a boolean to report whether the mode was accepted.
     */
    boolean setScaleMode(VideoConstant.ScaleMode scaleMode);

    VideoConstant.ScaleMode getScaleMode();

    boolean setScaleModeEx(int videoIndex, VideoConstant.ScaleMode scaleMode);

    VideoConstant.ScaleMode getScaleModeEx(int videoIndex);

    void setOrientation(OrientationType orientationType, int rotateAngle, boolean adjustImmediately);

    void onParentSizeChanged(int width, int height);

    Bitmap getVideoScreenshot();

    Bitmap getVideoScreenshotExt(int videoIndex);

    void setPlayListner(PlayNotify.PlayListner pl);

    void linkToStream(long userGroupId, long streamId);

    void linkToStreamExt(long userGroupId, long streamId, int videoIndex);

    /**
     * Takes the same group and stream identifiers that linkToStream received.
     */
    void unLinkFromStream(long userGroupId, long streamId);

    void unLinkFromStreamExt(long userGroupId, long streamId, int videoIndex);

    void unLinkFromStream();

    void setVideoInfoCallback(IVideoInfoCallback iVideoInfoCallback);

    YspVideoViewInfo getVideoViewInfo(long streamId);
}
