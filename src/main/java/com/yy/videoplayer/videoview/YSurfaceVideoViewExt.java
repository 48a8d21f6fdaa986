/*
 * Shows hardware-decoded video by handing this SurfaceView's Android surface to a HardDecodeWay
 * decoder looked up by stream id. linkToStream records the ids, links the view in
 * VideoDecoderCenterExt, then HoldDecoderStaff fetches the decoder and keeps only a weak reference
 * to it. Surface callbacks and setters store sizes, rotation, scale mode and flags in fields, then
 * push the whole set through notifySurfaceToDecoderStaff, which runs only once both a decoder and
 * a surface holder exist. Unlinking detaches the surface and notifier from the decoder, ends play
 * and drops the reference. Pushes lock on this, while link, unlink and release lock on
 * mLockObject.
 */
package com.yy.videoplayer.videoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.yy.videoplayer.decoder.HardDecodeWay;
import com.yy.videoplayer.decoder.PlayNotify;
import com.yy.videoplayer.decoder.StateMonitor;
import com.yy.videoplayer.decoder.VideoConstant;
import com.yy.videoplayer.decoder.VideoDecoderCenterExt;
import com.yy.videoplayer.decoder.ViewLiveStatManager;
import com.yy.videoplayer.render.YYRenderFrameBuffer;
import com.yy.videoplayer.utils.YMFLog;

import java.lang.ref.WeakReference;

public class YSurfaceVideoViewExt extends SurfaceView implements SurfaceHolder.Callback2, YSpVideoView
        , YLightweightVideoViewExt {
    private static final String TAG = "YSurfaceVideoViewExt";

    private SurfaceHolder mSurfaceHolder;

    /**
     * Placeholder sizes of 64 are used until surfaceChanged and onParentSizeChanged supply real
     * view and parent dimensions.
     */
    private int mWidth = 64;
    private int mHeight = 64;
    private int mParentWidth = 64;
    private int mParentHeight = 64;
    private VideoConstant.ScaleMode mScaleMode = VideoConstant.ScaleMode.AspectFit;
    private OrientationType mOrientationType = OrientationType.Normal;
    private int mRotateAngle = 0;

    private PlayNotify mPlayNotify;
    private long mUserGroupId;
    private long mStreamId;
    private boolean mIsReleased = false;
    private boolean mIsVrStream = false;

    /**
     * A weak reference, so this view does not keep the decoder reachable; every use calls get()
     * and skips the decoder call when it returns null.
     */
    private WeakReference<HardDecodeWay> mWeakHard;

    public YSurfaceVideoViewExt(Context context) {
        super(context.getApplicationContext());
        init();
    }

    public YSurfaceVideoViewExt(Context context, AttributeSet attrs) {
        super(context.getApplicationContext(), attrs);
        init();
    }

    public YSurfaceVideoViewExt(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context.getApplicationContext(), attrs, defStyleAttr);
        init();
    }

    public YSurfaceVideoViewExt(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context.getApplicationContext(), attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Pushes the full surface state (notifier, info callback, VR flag, sizes, rotation, scale mode) to the held
     * decoder. Does nothing until a decoder is held and a surface exists, so an early setter call
     * only stores its value, and that value is sent with the next push.
     */
    private void notifySurfaceToDecoderStaff(boolean isNeedSetScaleing){
        synchronized (this) {
            if(mWeakHard != null && mSurfaceHolder != null) {
                HardDecodeWay hardDecodeWay = mWeakHard.get();
                if (hardDecodeWay == null) {
                    return;
                }
                try {
                    // The holder is read once into a local so that getSurface below is called on a
                    // non-null holder, because surfaceDestroyed clears mSurfaceHolder without
                    // taking this lock.
                    SurfaceHolder tmpSurfaceHolder = mSurfaceHolder;
                    if (tmpSurfaceHolder == null) {
                        return;
                    }
                    hardDecodeWay.SetPlayNotify(mPlayNotify);
                    hardDecodeWay.setVideoInfoCallback(mVideoInfoCallback);
                    hardDecodeWay.setVrStream(mIsVrStream);
                    // OnSurfaceCreated is sent before OnSurfaceChanged on every push, so each
                    // setter call re-announces the surface before resending sizes, rotation and
                    // scale mode.
                    hardDecodeWay.OnSurfaceCreated();
                    hardDecodeWay.OnSurfaceChanged(this, tmpSurfaceHolder.getSurface(), mWidth, mHeight, mParentWidth, mParentHeight
                            , mRotateAngle, mOrientationType, mScaleMode);
                }catch (Exception ex) {
                    YMFLog.error(TAG, " notifySurfaceToDecoderStaff error:" + YMFLog.stackTraceOf(ex));
                }
            }
        }
    }

    /**
     * Signals creation only; the sizes reach the decoder later through the full push in
     * surfaceChanged.
     */
    private void notifySurfaceCreatedToDecoderStaff(){
        if(mWeakHard == null)
            return;
        HardDecodeWay hardDecodeWay = mWeakHard.get();
        if(hardDecodeWay == null)
            return;
        hardDecodeWay.OnSurfaceCreated();
    }

    private void notifySurfaceRedrawToDecoderStaff(){
        if(mWeakHard == null)
            return;
        HardDecodeWay hardDecodeWay = mWeakHard.get();
        if(hardDecodeWay == null)
            return;
        hardDecodeWay.OnSurfaceRedraw();
    }

    /**
     * The notifier is cleared first, then the current surface is reported destroyed and the info
     * callback removed; the last two need mSurfaceHolder set, which is why surfaceDestroyed stores
     * the holder before calling this.
     */
    private void notifyDecoderStaffToReleaseSurface(){
            if(mWeakHard == null) {
                YMFLog.error(this, "[Render]notifyDecoderStaffToReleaseSurface mWeakHard == null");
                return;
            }
            HardDecodeWay hardDecodeWay = mWeakHard.get();
            if(hardDecodeWay != null) {
                hardDecodeWay.SetPlayNotify(null);

                if(mSurfaceHolder != null) {
                    hardDecodeWay.OnSurfaceDestroyed(mSurfaceHolder.getSurface());
                    hardDecodeWay.setVideoInfoCallback(null);
                }else {
                    YMFLog.error(this, "[Render]notifyDecoderStaffToReleaseSurface mSurfaceHolder == null");
                }
            }else {
                YMFLog.error(this, "[Render]notifyDecoderStaffToReleaseSurface hardDecodeWay == null");
            }
    }

    @Override
    public void HoldDecoderStaff(){
        // The lookup uses mStreamId, so linkToStream must set it first; if no decoder exists yet
        // nothing is held and later setters only store their values.
        HardDecodeWay hardDecodeWay = VideoDecoderCenterExt.getDecoderStaff(mStreamId);
        YMFLog.info(this, "[Render]YSurfaceVideoView HoldDecoderStaff mStreamId " + mStreamId + " hardDecodeWay =" + (hardDecodeWay != null));
        if(hardDecodeWay != null) {
            mWeakHard = new WeakReference<HardDecodeWay>(hardDecodeWay);
            notifySurfaceToDecoderStaff(false);
            // Sent again because the push above returns early when no surface exists yet, and this
            // line still gives the decoder the callback in that case.
            hardDecodeWay.setVideoInfoCallback(mVideoInfoCallback);
        }
    }
    @Override
    public void stopRender()
    {
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder surfaceHolder) {
        notifySurfaceRedrawToDecoderStaff();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;

        notifySurfaceCreatedToDecoderStaff();
        YMFLog.infoWithoutLineNum(this, "[Render][fastVideo]YSurfaceVideoView surfaceCreated streamId = " + mStreamId
                + ", userGroupId = " + mUserGroupId);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        YMFLog.infoWithoutLineNum(this, "[Render]YSurfaceVideoView surfaceChanged streamId " + mStreamId + " userGroupId " + mUserGroupId + " width " + w + " height " + h);


        // Width and height are stored before the push so the decoder receives the new size,
        // followed by a redraw request.
        mSurfaceHolder = holder;
        mWidth = w;
        mHeight = h;
        notifySurfaceToDecoderStaff(true);
        notifySurfaceRedrawToDecoderStaff();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        YMFLog.infoWithoutLineNum(this, "[Render][fastVideo]YSurfaceVideoView surfaceDestroyed streamId = " + mStreamId
                + ", userGroupId = " + mUserGroupId);


        // The holder is stored so the release step can read its surface, then cleared so later
        // pushes do nothing until surfaceCreated runs again.
        mSurfaceHolder = holder;
        notifyDecoderStaffToReleaseSurface();
        mSurfaceHolder = null;
    }

    @Override
    public ViewType getViewType() {
        return ViewType.SFHardView;
    }

    @Override
    public boolean setScaleMode(VideoConstant.ScaleMode scaleMode) {
        YMFLog.infoWithoutLineNum(this, "[Render]YSurfaceVideoView setScaleMode " + scaleMode);
        mScaleMode = scaleMode;
        notifySurfaceToDecoderStaff(false);
        return true;
    }

    @Override
    public VideoConstant.ScaleMode getScaleMode() {
        return mScaleMode;
    }

    @Override
    public boolean setScaleModeEx(int videoIndex, VideoConstant.ScaleMode scaleMode) {
        YMFLog.info(this, "[Render]YSurfaceVideoView setScaleMode " + scaleMode);
        mScaleMode = scaleMode;
        notifySurfaceToDecoderStaff(false);
        return true;
    }

    @Override
    public VideoConstant.ScaleMode getScaleModeEx(int videoIndex)
    {
        return mScaleMode;
    }

    @Override
    public Bitmap getVideoScreenshotExt(int videoIndex) {
        return getVideoScreenshot();
    }

    @Override
    public Bitmap getVideoScreenshot() {
        // Returns null when no decoder has been held or the weak reference has been cleared.
        if(mWeakHard == null)
            return null;
        YMFLog.info(this, "[Render]YSurfaceVideoView getVideoScreenshot");
        HardDecodeWay hardDecodeWay = mWeakHard.get();
        if(hardDecodeWay == null)
            return null;
        return hardDecodeWay.GetScreenShot();
    }

    @Override
    public void setPlayListner(PlayNotify.PlayListner pl) {
        // When init failed or release has run, mPlayNotify is null and the listener is not stored
        // anywhere.
        if(mPlayNotify != null) {
            mPlayNotify.setPlayListner(pl);
        }
    }

    @Override
    public void linkToStreamExt(long userGroupId, long streamId, int videoIndex) {
    }

    @Override
    public void linkToStream(long userGroupId, long streamId) {
        YMFLog.info(this, "[Render][fastVideo]YSurfaceVideoView linktostream streamId = " + streamId
                + ", userGroupId = " + userGroupId);
        synchronized(mLockObject) {
            mUserGroupId = userGroupId;
            mStreamId = streamId;
            if(mPlayNotify != null) {
                // Play on the previous ids is ended before the notifier is pointed at the new ids.
                mPlayNotify.EndPlay(false);
                mPlayNotify.setVideoIds(userGroupId, streamId);
            }

            // Link runs before HoldDecoderStaff, which then looks up the decoder by the mStreamId
            // stored above; the push inside it takes this while mLockObject is held.
            VideoDecoderCenterExt.Link(streamId, this);
            HoldDecoderStaff();
            StateMonitor.instance().NotifyAddView(mStreamId, 0,
                    VideoConstant.ViewType.SURFACE_VIDEO_VIEW, TAG);
            ViewLiveStatManager.getInstace().notifyEventTime(0, 0);

        }
    }

    @Override
    public void unLinkFromStreamExt(long userGroupId, long streamId, int videoIndex) {
        unLinkFromStream(userGroupId, streamId);
    }

    @Override
    public void unLinkFromStream() {
        YMFLog.info(this, "[Render][fastVideo]YSurfaceVideoView unlinktostream no param, mStreamId = " + mStreamId);
        synchronized(mLockObject) {
            notifyDecoderStaffToReleaseSurface();
            VideoDecoderCenterExt.Unlink(mStreamId);
            if(mPlayNotify != null) {
                mPlayNotify.EndPlay(true);
            }
            // With the reference dropped, later setters only store values until the next link
            // holds a decoder again.
            mWeakHard = null;
            StateMonitor.instance().NotifyRemoveView(mStreamId);
            ViewLiveStatManager.getInstace().notifyEventTime(4, 0);
        }
    }

    @Override
    public void unLinkFromStream(long userGroupId, long streamId) {
        YMFLog.info(this, "[Render][fastVideo]YSurfaceVideoView unlinktostream streamId = " + streamId
                + ", userGroupId = " + userGroupId);
        synchronized(mLockObject) {
            notifyDecoderStaffToReleaseSurface();
            // The decoder center unlinks the id passed in, while the state monitor below removes
            // the stored mStreamId.
            VideoDecoderCenterExt.Unlink(streamId);
            if(mPlayNotify != null) {
                mPlayNotify.EndPlay(true);
            }
            mWeakHard = null;
            StateMonitor.instance().NotifyRemoveView(mStreamId);
            ViewLiveStatManager.getInstace().notifyEventTime(4, 0);
        }
    }

    @Override
    public void init() {
        try {
            YMFLog.info(this, "[Render]YSurfaceVideoView init");
            this.setFocusable(true);
            this.getHolder().addCallback(this);
            this.setBackgroundColor(Color.TRANSPARENT);
            // If this throws, the exception is only logged and mPlayNotify may stay null, which
            // the null checks in link, unlink, release and setPlayListner allow for.
            mPlayNotify = new PlayNotify();
            mPlayNotify.Init();
            mIsReleased = false;
        }catch (Exception ex) {
            YMFLog.error(this, "[Render]YSurfaceVideoView failed to init notifier exception " + ex.toString());
        }
    }
    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    /**
     * Separate from the this monitor used by the push; link, unlink and release take this lock,
     * and link may then take this inside it through HoldDecoderStaff.
     */
    private Object mLockObject = new Object();



    @Override
    public void release() {
        YMFLog.info(this, "[Render]YSurfaceVideoView release");
        synchronized(mLockObject) {
            try {
                // Set before Release so isReleased reports true even if Release throws.
                mIsReleased = true;
                if(mPlayNotify != null) {
                    mPlayNotify.Release();
                    mPlayNotify = null;
                }
            }catch(Exception ex) {
                if(ex != null) {
                    YMFLog.error(this, "[Render]" + ex.getMessage());
                }
            }
        }
    }

    @Override
    public void setOrientation(OrientationType orientationType, int rotateAngle, boolean isNeedSetScaleing) {
        YMFLog.info(this, "[Render]YSurfaceVideoView setOrientation orientationType " + orientationType + " rotateAngle " + rotateAngle);
        // Both values reach the decoder with this push, or with the first push after a decoder and
        // surface exist.
        mOrientationType = orientationType;
        mRotateAngle = rotateAngle;
        notifySurfaceToDecoderStaff(false);
    }

    @Override
    public void onParentSizeChanged(int w, int h) {
        YMFLog.info(this, "[Render]YSurfaceVideoView onParentSizeChanged width " + w + " height " + h);
        // The parent size is sent alongside the surface size in every push.
        mParentWidth = w;
        mParentHeight = h;
        notifySurfaceToDecoderStaff(false);
    }

    @Override
    public boolean isReleased() {
        return mIsReleased;
    }

    @Override
    public YYRenderFrameBuffer getRenderFrameBuffer() {
        return null;
    }

    @Override
    public void setVrStream(boolean isVrStream) {
        // Only stored; the decoder receives the flag with the next push, not at this call.
        mIsVrStream = isVrStream;
    }

    /**
     * Kept so the push and HoldDecoderStaff can resend it to a decoder held later.
     */
    private IVideoInfoCallback mVideoInfoCallback = null;

    @Override
    public void setVideoInfoCallback(IVideoInfoCallback iVideoInfoCallback) {
        // Stored even when no decoder is held, so the callback still reaches a decoder linked
        // afterwards.
        mVideoInfoCallback = iVideoInfoCallback;
        if(mWeakHard == null) {
            YMFLog.error(this, "[Render]notifyDecoderStaffToReleaseSurface mWeakHard == null");
            return;
        }
        HardDecodeWay hardDecodeWay = mWeakHard.get();
        if(hardDecodeWay != null) {
            hardDecodeWay.setVideoInfoCallback(iVideoInfoCallback);
        }else {
            YMFLog.error(this, "[Render]notifyDecoderStaffToReleaseSurface hardDecodeWay == null");
        }
    }

    @Override
    public YspVideoViewInfo getVideoViewInfo(long streamId) {
        // Returns null unless a decoder is held and still reachable.
        if(mWeakHard == null) {
            YMFLog.error(this, "[Render]notifyDecoderStaffToReleaseSurface mWeakHard == null");
            return null;
        }
        HardDecodeWay hardDecodeWay = mWeakHard.get();
        if(hardDecodeWay != null) {
            return hardDecodeWay.getVideoViewInfo(streamId);
        }else {
            YMFLog.error(this, "[Render]notifyDecoderStaffToReleaseSurface hardDecodeWay == null");
        }
        return null;
    }
}
