package com.yy.videoplayer.decoder;

import com.yy.videoplayer.utils.YMFLog;

/**
 * Tells the application's listener when the linked stream starts playing (its first frame after
 * setVideoIds is drawn) and when it ends.
 */
public class PlayNotify {
    public interface PlayListner {
        void onVideoPlayStart(long userGroupId, long streamId);

        void onVideoPlayEnd(long userGroupId, long streamId);
    }

    private static final long NO_ID = -1;

    private PlayListner mPlayListner = null;
    private long mUserGroupId = NO_ID;
    private long mStreamId = NO_ID;
    private boolean mPlaying = false;

    public synchronized void Init() {
        mUserGroupId = NO_ID;
        mStreamId = NO_ID;
        mPlaying = false;
    }

    /**
     * Ends quietly: the listener is dropped without hearing an end.
     */
    public synchronized void Release() {
        mPlayListner = null;
        mPlaying = false;
        mUserGroupId = NO_ID;
        mStreamId = NO_ID;
    }

    public synchronized void setVideoIds(long userGroupId, long streamId) {
        mUserGroupId = userGroupId;
        mStreamId = streamId;
        mPlaying = false;
    }

    public synchronized void setPlayListner(PlayListner listner) {
        mPlayListner = listner;
    }

    /**
     * A frame was drawn; the first one after setVideoIds starts the play.
     */
    public synchronized void DrawNotify() {
        if (mPlaying || mStreamId == NO_ID) {
            return;
        }
        mPlaying = true;
        YMFLog.info(this, "[Render]play start, userGroupId " + mUserGroupId + " streamId " + mStreamId);
        if (mPlayListner != null) {
            mPlayListner.onVideoPlayStart(mUserGroupId, mStreamId);
        }
    }

    /**
     * Ends the play if it had started; when unlinked the ids are forgotten, so later draws announce
     * nothing.
     */
    public synchronized void EndPlay(boolean unlinked) {
        if (mPlaying) {
            mPlaying = false;
            YMFLog.info(this, "[Render]play end, userGroupId " + mUserGroupId + " streamId " + mStreamId);
            if (mPlayListner != null) {
                mPlayListner.onVideoPlayEnd(mUserGroupId, mStreamId);
            }
        }
        if (unlinked) {
            mUserGroupId = NO_ID;
            mStreamId = NO_ID;
        }
    }
}
