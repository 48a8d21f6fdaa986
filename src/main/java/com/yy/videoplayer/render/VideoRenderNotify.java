/*
 * Holds one rendered frame's stream ids, presentation timestamp, render tick and decode stamp, as
 * batched by GLVideoRender.
 */
package com.yy.videoplayer.render;

public class VideoRenderNotify {
    public long mUserGroupId = 0;
    public long mStreamId = 0;
    public long mPts = 0;
    public long mRenderStamp = 0;
    public int mDecodeStamp = 0;

    public VideoRenderNotify(long userGroupId, long streamId, long pts, long renderStamp, long decodeStamp) {
        mUserGroupId = userGroupId;
        mStreamId = streamId;
        mPts = pts;
        mRenderStamp = renderStamp;
        // Narrowed to int, keeping only the low 32 bits.
        mDecodeStamp = (int) decodeStamp;
    }
}
