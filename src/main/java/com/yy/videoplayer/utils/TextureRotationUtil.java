package com.yy.videoplayer.utils;

/**
 * Texture coordinates for the 4-vertex strip (-1,-1) (1,-1) (-1,1) (1,1).
 */
public class TextureRotationUtil {
    /**
     * The whole texture as GL stores it, origin at the bottom left.
     */
    public static final float FULL_RECTANGLE_TEX_COORDS[] = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * The texture flipped vertically, so a bitmap uploaded row 0 first shows upright.
     */
    public static final float TEXTURE_NO_ROTATION[] = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };
}
