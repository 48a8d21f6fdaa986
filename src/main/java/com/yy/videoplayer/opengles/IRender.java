package com.yy.videoplayer.opengles;

/**
 * Draws pictures with OpenGL ES, on the GL thread that created it.
 */
public interface IRender {
    /**
     * Frees the GL objects; the render cannot be used afterwards.
     */
    void release();

    /**
     * Takes the picture to draw next; false when it cannot be drawn.
     */
    boolean prepareInputImageData(YMFImageBuffer imageBuffer);

    /**
     * Draws the picture taken last into the current viewport.
     */
    void render();
}
