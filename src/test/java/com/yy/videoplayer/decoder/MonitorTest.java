package com.yy.videoplayer.decoder;

import static org.junit.Assert.assertArrayEquals;

import com.yy.videoplayer.decoder.VideoConstant.ScaleMode;
import com.yy.videoplayer.videoview.YSpVideoView.OrientationType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
    // As the renderers build it, on a 1280x720 surface.
    private static Monitor monitor(ScaleMode scaleMode) {
        Monitor m = new Monitor(0, 1, 1.0f, -1.0f, 0.0f);
        m.setSize(1280, 720, scaleMode);
        return m;
    }

    private static void assertRegion(Monitor m, int... expected) {
        assertArrayEquals(expected, new int[] {m.mRegion.x, m.mRegion.y, m.mRegion.width, m.mRegion.height});
    }

    @Test
    public void quadCoversTheRegionAndPaddedRowsAreCropped() {
        Monitor m = monitor(ScaleMode.AspectFit);
        // 480x360 with a row stride of 512: AspectFit scales by 720/360 = 2 to 960x720 at x =
        // (1280-960)/2 = 160.
        m.updateRenderSizeIfNeed(480, 360, 512, ScaleMode.AspectFit);
        assertRegion(m, 160, 0, 960, 720);
        // 960/1280 = 0.75 of the half-width, hence ±0.75.
        assertArrayEquals(new float[] {-0.75f, -1, 0, 0.75f, -1, 0, -0.75f, 1, 0, 0.75f, 1, 0}, m.mVertices, 1e-6f);
        // The top vertices show the first row; 480 of the 512 columns are the picture.
        assertArrayEquals(new float[] {0, 1, 0.9375f, 1, 0, 0, 0.9375f, 0}, m.mTexCoords, 1e-6f);

        // A slot of a multi-video renderer is the viewport, and its frames have no padding.
        m.updateRenderSizeIfNeedMultiVideo(480, 360, 320, 180, ScaleMode.AspectFit);
        // 480x360 into a 320x180 slot scales by 0.5 to 240x180 at x = (320-240)/2 = 40. Texture
        // coordinates span the full width because there is no stride.
        assertRegion(m, 40, 0, 240, 180);
        assertArrayEquals(new float[] {0, 1, 1, 1, 0, 0, 1, 0}, m.mTexCoords, 1e-6f);
    }

    @Test
    public void pictureTurnsWhenForcedOrWhenAutoMeetsTheOtherShape() {
        Monitor m = monitor(ScaleMode.AspectFit);
        m.updateRenderSizeIfNeed(480, 360, 480, ScaleMode.AspectFit);
        m.setOrientation(OrientationType.Auto, 90, true);
        // Auto with a landscape picture on a landscape surface does not turn it.
        assertRegion(m, 160, 0, 960, 720);
        m.setOrientation(OrientationType.Force, 90, true);
        // Force turns it to 360x480, scaled by 720/480 = 1.5 to 540x720 at x = (1280-540)/2 = 370.
        assertRegion(m, 370, 0, 540, 720);
        // Clockwise: the picture's top-left corner shows at the top-right vertex.
        assertArrayEquals(new float[] {1, 1, 1, 0, 0, 1, 0, 0}, m.mTexCoords, 1e-6f);

        m.setOrientation(OrientationType.Auto, 90, true);
        m.updateRenderSizeIfNeed(360, 480, 360, ScaleMode.AspectFit);
        // A portrait 360x480 on the landscape surface makes Auto turn it to 480x360, giving
        // 960x720 again.
        assertRegion(m, 160, 0, 960, 720);
        // Not adjusted at once: the next frame's size update applies it.
        m.setOrientation(OrientationType.Normal, 90, false);
        assertRegion(m, 160, 0, 960, 720);
        m.updateRenderSizeIfNeed(360, 480, 360, ScaleMode.AspectFit);
        // Unturned, 360x480 scales to 540x720 at x = 370.
        assertRegion(m, 370, 0, 540, 720);
        assertArrayEquals(new float[] {0, 1, 1, 1, 0, 0, 1, 0}, m.mTexCoords, 1e-6f);
    }
}
