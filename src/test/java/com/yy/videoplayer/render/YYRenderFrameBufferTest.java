/*
 * Checks that YYRenderFrameBuffer objects linked to a group and stream receive what the engine
 * stub publishes for that pair, and stop receiving it once unlinked. The buffer built with true
 * gets I420 planes and the one built with false gets RGB565, both from the same publishes. A frame
 * is consumed by setFrameRendered or pushVideoFrameOut, after which hasFrame is false until the
 * next publish. A second test checks that unlinking flushes the unlinked stream's render pts
 * statistics into the audience report.
 */
package com.yy.videoplayer.render;

import static org.junit.Assert.*;

import com.yy.videoplayer.VideoPlayer;
import com.yy.videoplayer.decoder.YYVideoLibMgr;
import com.yy.videoplayer.stat.VideoPlayerDataStat;

import enginestub.VideoEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class YYRenderFrameBufferTest {
    private static final long GROUP = 0x100000001L;
    private static final long STREAM = 0x300000007L;

    @Test
    public void framesOfALinkedStreamReachTheBufferUntilUnlink() {
        assertTrue(YYVideoLibMgr.instance().isLibraryLoaded());
        YYRenderFrameBuffer yuv = new YYRenderFrameBuffer(true);
        YYRenderFrameBuffer rgb = new YYRenderFrameBuffer(false);
        final AtomicInteger arrived = new AtomicInteger();
        yuv.setYUVFrameArriveCallback(new YYRenderFrameBuffer.newYUVFrameArrivedCallBack() {
            @Override
            public void onNewYUVFrameArrive() {
                arrived.incrementAndGet();
            }
        });
        assertTrue(yuv.linkToStream(GROUP, STREAM));
        assertTrue(rgb.linkToStream(GROUP, STREAM));
        // Linking alone delivers nothing; the buffer holds no frame until the first publish.
        assertFalse(yuv.hasFrame());

        // Full-scale white Y with neutral chroma, 4x2.
        VideoEngine.publishFrame(GROUP, STREAM, 4, 2, VideoEngine.solidI420(4, 2, 235, 128, 128), 40);
        assertEquals(1, arrived.get());
        assertTrue(yuv.hasFrame());
        assertTrue(yuv.checkDataComplete());
        assertEquals(40, yuv.getCurFramePts());
        assertEquals(YYRenderFrameBuffer.FORMAT_I420, yuv.getFrameFormat());
        // For a 4x2 I420 frame the Y plane takes 4*2 = 8 bytes at offset 0, U is 2x1 at offset 8,
        // and V follows U's 2 bytes at offset 10.
        assertArrayEquals(new int[] {4, 2, 2, 1, 0, 8, 10},
                new int[] {yuv.getWidthY(), yuv.getHeightY(), yuv.getWidthUV(), yuv.getHeightUV(),
                        yuv.getOffsetY(), yuv.getOffsetU(), yuv.getOffsetV()});
        ByteBuffer frame = yuv.getFrame();
        // Byte 7 is the last Y sample and byte 8 the first U sample, so these two reads check the
        // plane boundary.
        assertEquals((byte) 235, frame.get(7));
        assertEquals((byte) 128, frame.get(8));
        assertEquals(YYRenderFrameBuffer.FORMAT_RGB565, rgb.getFrameFormat());
        // Full-scale white with neutral chroma converts to 0xffff, with every RGB565 bit set.
        assertEquals((short) 0xffff, rgb.getFrame().order(ByteOrder.LITTLE_ENDIAN).getShort(0));
        yuv.setFrameRendered();
        assertFalse(yuv.hasFrame());

        // A second size: the buffer follows it, and the picture is the new one (pure red).
        VideoEngine.publishFrame(GROUP, STREAM, 2, 2, VideoEngine.solidI420(2, 2, 81, 90, 240), 80);
        assertEquals(2, arrived.get());
        assertEquals(2, yuv.getWidth());
        assertEquals(80, yuv.getCurFramePts());
        assertEquals("2x2", VideoPlayer.getInstance().getPlayerInfo(STREAM, VideoPlayer.VideoPlayerInfoEnum.RESOLUTION));
        YYRenderFrameBuffer.RGB565ImageWithNoPadding img = new YYRenderFrameBuffer.RGB565ImageWithNoPadding();
        assertTrue(yuv.GetCurrentPictureDataRGB565(img));
        assertEquals(2, img.mWidth);
        int pixel = ByteBuffer.wrap(img.mData).order(ByteOrder.LITTLE_ENDIAN).getShort(0) & 0xffff;
        // The top 5 bits are red, the middle 6 green and the low 5 blue, so red must be near its
        // maximum of 31 while green and blue stay near 0.
        assertTrue("red", (pixel >> 11) > 28 && ((pixel >> 5) & 0x3f) < 4 && (pixel & 0x1f) < 4);

        yuv.pushVideoFrameOut();
        VideoEngine.Notice pushed = VideoEngine.notices(VideoEngine.DECODED_FRAME).get(0);
        // 0x300000007 shifted right by 32 gives 3, so the notice carries the upper half of the
        // stream id.
        assertEquals(STREAM >> 32, pushed.streamId);
        // For 2x2, the 6 matches the I420 byte count of 4 Y, 1 U and 1 V, and 80 is the frame's
        // pts.
        assertArrayEquals(new double[] {2, 2, 6, 80}, pushed.values, 0);
        assertEquals(81, VideoEngine.lastDecodedFrame()[0]);
        assertFalse(yuv.hasFrame());

        assertTrue(yuv.unLinkFromStream(GROUP, STREAM));
        VideoEngine.publishFrame(GROUP, STREAM, 2, 2, VideoEngine.solidI420(2, 2, 16, 128, 128), 120);
        // The count stays at 2, so the publish made after unlinking reached neither the callback
        // nor the buffer.
        assertEquals(2, arrived.get());
        assertFalse(yuv.hasFrame());
        assertFalse(yuv.GetCurrentPictureDataRGB565(img));
        yuv.release();
        rgb.release();
    }

    @Test
    public void unlinkFlushesThePtsStatisticsOfTheUnlinkedStream() {
        long stream = 0x500000009L;
        YYRenderFrameBuffer buffer = new YYRenderFrameBuffer(true);
        buffer.linkToStream(GROUP, stream);
        VideoPlayerDataStat stat = VideoPlayerDataStat.getInstance();
        // Leftover windows are cleared first, since the pts statistics live in the shared instance
        // that getInstance returns.
        stat.clearVideoRenderPtsStatistics(-1);
        // One window of gaps of 77 pts units closes past 1000 units.
        for (long pts = 1000; pts <= 1000 + 77 * 14; pts += 77) {
            stat.putVideoRenderPtsStatistics(stream, pts, false);
        }
        // Closed pts windows reach the report only on a flush, so finding "77-" there shows that
        // unlinking flushed this stream's windows.
        buffer.unLinkFromStream(GROUP, stream);
        assertTrue(stat.getAudienceVideoData(stream).contains("&dr47=77-"));
        buffer.release();
    }
}
