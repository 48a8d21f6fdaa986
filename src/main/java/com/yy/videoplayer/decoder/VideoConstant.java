package com.yy.videoplayer.decoder;

public class VideoConstant {
    public enum ScaleMode {
        AspectFit,
        ClipToBounds,
        FillParent
    }

    /**
     * The kinds of view reported to StateMonitor.
     */
    public enum ViewType {
        GL_VIDEO_VIEW_GLSURFACE,
        NO_GL_VIDEO_VIEW,
        SURFACE_VIDEO_VIEW,
        CUSTOM_GL_VIDEO_VIEW_HIGH,
        NO_GL_VIDEO_VIEW_MULTIVIDEO
    }
}
