package com.yy.videoplayer.render;

import static org.junit.Assert.*;

import com.yy.videoplayer.decoder.YYVideoLibMgr;

import enginestub.VideoEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void loads() {
        assertTrue(YYVideoLibMgr.instance().isLibraryLoaded());
        YYRenderFrameBuffer fb = new YYRenderFrameBuffer(true);
        assertTrue(fb.linkToStream(1, 2));
        VideoEngine.publishFrame(1, 2, 4, 2, VideoEngine.solidI420(4, 2, 100, 120, 130), 33);
        assertTrue(fb.hasFrame());
        assertEquals(33, fb.getCurFramePts());
    }
}
