/*
 * Checks the Camera's view-projection matrix with the parameters the renderers use. After
 * sharpFocusing(-1, 1), each corner of the monitor quad at z = 0 must map to the same corner in
 * normalized device coordinates, so the picture is neither mirrored nor clipped by depth.
 */
package com.yy.videoplayer.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    @Test
    public void monitorCornersLandOnTheViewportCornersUnmirrored() {
        // As the renderers build it: the monitor spans -1..1 at z = 0.
        Camera camera = new Camera(1.0f, -1.0f, 1.0f, 2.0f, -1.0f);
        camera.setUp();
        camera.sharpFocusing(-1.0f, 1.0f);
        float[][] corners = {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}};
        for (float[] corner : corners) {
            float[] clip = new float[4];
            // multiplyMV gives clip coordinates, and dividing x and y by w gives the device
            // position compared with the corner.
            Matrix.multiplyMV(clip, 0, camera.mViewProjection, 0, new float[] {corner[0], corner[1], 0, 1}, 0);
            assertArrayEquals(corner, new float[] {clip[0] / clip[3], clip[1] / clip[3]}, 1e-5f);
            // A depth within -1..1 after the divide means the near and far planes keep the quad
            // visible.
            assertTrue(Math.abs(clip[2] / clip[3]) <= 1.0f + 1e-5f);
        }
    }
}
