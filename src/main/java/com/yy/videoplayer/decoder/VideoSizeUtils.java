package com.yy.videoplayer.decoder;

import com.yy.videoplayer.decoder.VideoConstant.ScaleMode;

public class VideoSizeUtils {
    public static class Size {
        public int x;
        public int y;
        public int width;
        public int height;
    }

    /**
     * The region a video of videoW x videoH takes in a view of viewW x viewH: the whole view for
     * FillParent, the largest centred rectangle of the video's shape inside the view for AspectFit,
     * and the smallest centred one covering the view for ClipToBounds. A zero size gives the whole
     * view.
     */
    public static Size CalcFitSize(int videoW, int videoH, int viewW, int viewH, ScaleMode scaleMode) {
        Size size = new Size();
        size.width = viewW;
        size.height = viewH;
        if (videoW <= 0 || videoH <= 0 || viewW <= 0 || viewH <= 0 || scaleMode == ScaleMode.FillParent) {
            return size;
        }
        boolean videoWider = (long) videoW * viewH > (long) viewW * videoH;
        if (videoWider == (scaleMode == ScaleMode.AspectFit)) {
            size.height = (int) ((long) viewW * videoH / videoW);
        } else {
            size.width = (int) ((long) viewH * videoW / videoH);
        }
        size.x = (viewW - size.width) / 2;
        size.y = (viewH - size.height) / 2;
        return size;
    }
}
