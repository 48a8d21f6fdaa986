/*
 * Connects a TextureView's drawing surface to a hardware decoder looked up by stream id, and keeps
 * that decoder informed of the surface, the view geometry and the display settings. linkToStream
 * stores the ids, resets the play notifier, registers the view with the decoder center and then
 * fetches the decoder, which is held only weakly. The texture callbacks create, resize and release
 * a Surface, and the scale, orientation and parent-size setters re-push the full state. The
 * decoder reference and the Surface are the shared state, and a push needs both. Whichever of the
 * two arrives second therefore triggers the first full push, so linking before or after the
 * texture becomes available both work.
 */
package com.yy.videoplayer.videoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.yy.videoplayer.decoder.HardDecodeWay;
import com.yy.videoplayer.decoder.PlayNotify;
import com.yy.videoplayer.decoder.VideoConstant;
import com.yy.videoplayer.decoder.VideoDecoderCenterExt;
import com.yy.videoplayer.decoder.ViewLiveStatManager;
import com.yy.videoplayer.render.YYRenderFrameBuffer;
import com.yy.videoplayer.utils.YMFLog;

import java.lang.ref.WeakReference;

public class YTextureVideoViewExt extends TextureView implements YSpVideoView, TextureView.SurfaceTextureListener,
		YLightweightVideoViewExt {
    /**
     * These 64-pixel defaults are what gets pushed until the texture reports its real size and
     * onParentSizeChanged supplies the parent size.
     */
    private int mWidth = 64;
    private int mHeight = 64;
    private int mParentWidth = 64;
    private int mParentHeight = 64;
    private VideoConstant.ScaleMode mScaleMode = VideoConstant.ScaleMode.AspectFit;
    private OrientationType mOrientationType = OrientationType.Normal;
    private int mRotateAngle = 0;

    /**
     * The decoder is held weakly, so this view does not keep it alive; every use re-reads it and
     * returns early once it has been cleared.
     */
    private WeakReference<HardDecodeWay> mWeakHard;
	private PlayNotify mPlayNotify;
	private Surface mSurface;

    /**
     * mStreamId is the key used to link, look up and unlink the decoder; mUserGroupId is only
     * logged and passed to the notifier.
     */
    private long mUserGroupId, mStreamId;

    /**
     * release() sets this and init() clears it; isReleased() reports it.
     */
    boolean mIsReleased = false;
    private IVideoInfoCallback mVideoInfoCallback = null;

	public YTextureVideoViewExt(Context context) {
		// Each constructor hands the superclass the application context rather than the given one,
		// then runs init().
		super(context.getApplicationContext());
		init();
	}

	public YTextureVideoViewExt(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context.getApplicationContext(), attrs, defStyleAttr, defStyleRes);
		init();
	}

	public YTextureVideoViewExt(Context context, AttributeSet attrs, int defStyle) {
		super(context.getApplicationContext(), attrs, defStyle);
		init();
	}

	public YTextureVideoViewExt(Context context, AttributeSet attrs) {
		super(context.getApplicationContext(), attrs);
		init();
	}

	/**
	 * Pushes the notifier, info callback, current surface, sizes, rotation and scale mode to the held decoder.
	 */
	private void notifySurfaceToDecoderStaff(boolean hasScaleMode) {
        if (mWeakHard == null || mSurface == null)
            return;

        HardDecodeWay hardDecodeWay = mWeakHard.get();
        if (null == hardDecodeWay) {
            return;
        }

        hardDecodeWay.SetPlayNotify(mPlayNotify);
        hardDecodeWay.setVideoInfoCallback(mVideoInfoCallback);
        // OnSurfaceCreated is sent before OnSurfaceChanged on every push, including pushes from
        // setters and size changes, not just when the surface first appears.
        notifySurfaceCreatedToDecoderStaff();
        hardDecodeWay.OnSurfaceChanged(this, mSurface, mWidth, mHeight, mParentWidth, mParentHeight, mRotateAngle, mOrientationType, mScaleMode);
        return;
	}

    private void notifySurfaceRedrawToDecoderStaff() {
        if (mWeakHard == null) {
            return;
        }
        HardDecodeWay hardDecodeWay = mWeakHard.get();
        if (null == hardDecodeWay) {
            return;
        }
        hardDecodeWay.OnSurfaceRedraw();
    }

	private void notifyDecoderStaffToReleaseSurface() {
        if (mWeakHard == null) {
            return;
        }
        HardDecodeWay hardDecodeWay = mWeakHard.get();
        if (null == hardDecodeWay) {
            return;
        }
        // The notifier is detached whenever a decoder is present, but OnSurfaceDestroyed and the
        // callback reset happen only if a Surface currently exists.
        hardDecodeWay.SetPlayNotify(null);
        if (mSurface != null) { 
            hardDecodeWay.OnSurfaceDestroyed(mSurface);
            hardDecodeWay.setVideoInfoCallback(null);
        }
	}

	private void notifySurfaceCreatedToDecoderStaff() {
        if (mWeakHard == null) {
            return;
        }
        HardDecodeWay hardDecodeWay = mWeakHard.get();
        if (null == hardDecodeWay) {
            return;
        }
        hardDecodeWay.OnSurfaceCreated();
	}

	@Override
	public void HoldDecoderStaff() { 
		HardDecodeWay hardDecodeWay = VideoDecoderCenterExt
				.getDecoderStaff(mStreamId);
		// If no decoder is registered for mStreamId, mWeakHard keeps whatever it held before.
		if (hardDecodeWay == null) {
			return;
		}
		mWeakHard = new WeakReference<HardDecodeWay>(hardDecodeWay);
		notifySurfaceToDecoderStaff(false);
        // The callback is set again here because notifySurfaceToDecoderStaff returns early while
        // no Surface exists, so the decoder still receives it when linking happens before the
        // texture is available.
        hardDecodeWay.setVideoInfoCallback(mVideoInfoCallback);
        
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
        // The Surface wrapping the texture belongs to this view and is released in
        // onSurfaceTextureDestroyed.
        mSurface = new Surface(surface);
        YMFLog.info(this, "fastVideo SurfaceTextureAvailable streamId = "
                + mStreamId + ", userGroupId = " + mUserGroupId + ",width="
                + width + ",height=" + height);
		mWidth = width;
		mHeight = height;
		// A 1080x608 texture, for example, replaces the 64x64 defaults before the push, and a
		// redraw request follows so the decoder repaints at the new size.
		notifySurfaceToDecoderStaff(true);  
        notifySurfaceRedrawToDecoderStaff(); 
	}

	@Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { 
        YMFLog.info(this,"TextureSize:width="+width+",height="+height);
        mWidth = width;
		mHeight = height;
		notifySurfaceToDecoderStaff(true); 
        notifySurfaceRedrawToDecoderStaff(); 
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		YMFLog.info(this, "fastVideo SurfaceTextureDestroyed streamId = "
                + mStreamId + ", userGroupId = " + mUserGroupId);
		// The decoder is told to drop the Surface before this view releases it, so the decoder is
		// not left holding a released Surface.
		notifyDecoderStaffToReleaseSurface(); 
		mSurface.release();
        mSurface = null; 
		// Returning true lets the framework release the SurfaceTexture itself once this callback
		// returns.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) { 

	}

	@Override
	public ViewType getViewType() {
		return ViewType.TXHardView;
	}
 
	@Override
	public boolean setScaleMode(VideoConstant.ScaleMode scaleMode) {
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
		mScaleMode = scaleMode;
		notifySurfaceToDecoderStaff(false);
		return true;
	}

	@Override
	public VideoConstant.ScaleMode getScaleModeEx(int videoIndex) {
        return mScaleMode;
	}

	@Override
	public Bitmap getVideoScreenshotExt(int videoIndex) {
		return getVideoScreenshot();
	}

    @Override
    public Bitmap getVideoScreenshot() {
        if (mWeakHard == null) {
            return null;
        }
        HardDecodeWay hardDecodeWay = mWeakHard.get();
        if (null == hardDecodeWay) {
            return null;
        }
        return hardDecodeWay.GetScreenShot();
    }

	@Override
	public void setPlayListner(PlayNotify.PlayListner pl) { 
		// After release() the notifier is null, so a listener set then is dropped silently.
		if (mPlayNotify != null) {
			mPlayNotify.setPlayListner(pl);
		}
	}

	@Override
	public void linkToStreamExt(long userGroupId, long streamId, int videoIndex) {

	}

	@Override
    public void linkToStream(long userGroupId, long streamId) {
        YMFLog.info(this, "fastVideo linktostream streamId = " + streamId
                + ", userGroupId = " + userGroupId);

		mUserGroupId = userGroupId;
		mStreamId = streamId;
        // Any previous playback is ended with EndPlay(false) and the notifier is retargeted to the
        // new ids before the decoder is linked.
        if (mPlayNotify != null) {
            mPlayNotify.EndPlay(false);
            mPlayNotify.setVideoIds(mUserGroupId, mStreamId);
        }

		// link解码器
		VideoDecoderCenterExt.Link(mStreamId, this);
		HoldDecoderStaff();
        // Records the link event with the statistics manager; both unlink paths report event 4
        // instead.
        ViewLiveStatManager.getInstace().notifyEventTime(0, 1); 
	}

	@Override
    public void unLinkFromStream(long userGroupId, long streamId) { 
		// The Surface is withdrawn from the decoder before the stream is unlinked, and playback is
		// ended with EndPlay(true), unlike the false passed on relink.
		notifyDecoderStaffToReleaseSurface(); 
		VideoDecoderCenterExt.Unlink(streamId); 
        if (mPlayNotify != null) {
            mPlayNotify.EndPlay(true);
        }
		// Clearing the reference turns every later push, screenshot and info query into a no-op
		// until the next link.
		mWeakHard = null;
        ViewLiveStatManager.getInstace().notifyEventTime(4, 1);
        YMFLog.info(this, "fastVideo unlinktostream streamId = "
                + streamId + ", userGroupId = " + userGroupId);
	}

	@Override
	public void unLinkFromStream() {
        YMFLog.info(this, "fastVideo unlinktostream no param,streamId = "
                + mStreamId);

		// 播放器通知解码器
		notifyDecoderStaffToReleaseSurface();
		VideoDecoderCenterExt.Unlink(mStreamId);
        if (mPlayNotify != null) {
            mPlayNotify.EndPlay(true);
        }
		mWeakHard = null;
		// 监控
        ViewLiveStatManager.getInstace().notifyEventTime(4, 1);
	}

	@Override
	public void unLinkFromStreamExt(long userGroupId, long streamId,
			int videoIndex) {
		unLinkFromStream(userGroupId, streamId);
	}

	@Override
	public void init() {
		// The listener is registered outside the try, so texture callbacks reach this view even if
		// notifier setup fails.
		this.setSurfaceTextureListener(this);
		try {
			this.setFocusable(true);
			mPlayNotify = new PlayNotify(); 
			mPlayNotify.Init();
            mIsReleased = false;
		} catch (Exception e) {
			// A failure is only logged. If PlayNotify's constructor throws, mPlayNotify stays null
			// and the methods that check it skip their notifier calls.
			YMFLog.error(this, "[call] failed to init notifier");
		}
	}

	@Override
	public void onPause() { 

	}

	@Override
	public void onResume() { 

	}

	@Override
	public void release() {
		// release() tears down only the notifier; the decoder link and the Surface are left as
		// they are.
		try {
            mIsReleased = true;
            if (mPlayNotify != null) {
                mPlayNotify.Release();
                mPlayNotify = null;
            }

        } catch (Exception e) {
            if (e != null) { 
                YMFLog.error(this, e.getMessage());
            }
        }

	}

	@Override
	public void setOrientation(OrientationType orientationType, int rotateAngle,
            boolean adjustImmediately) {
        // adjustImmediately is ignored; the new orientation and angle are always pushed at once.
        mOrientationType = orientationType;
        mRotateAngle = rotateAngle;
		notifySurfaceToDecoderStaff(false);
	}

	@Override
	public void onParentSizeChanged(int width, int height) {
        mParentWidth = width;
        mParentHeight = height;
        notifySurfaceToDecoderStaff(false);
	}

	@Override
	public boolean isReleased() {
		return mIsReleased;
	}

    @Override
    public YYRenderFrameBuffer getRenderFrameBuffer() {
        // This view type exposes no frame buffer.
        return null;
    }

    @Override
    public void stopRender() {

    }

    @Override
    public void setVrStream(boolean isVrStream) {
    }

    @Override
    public void setVideoInfoCallback(IVideoInfoCallback callback) {
        // The callback is stored first, so it is still applied on a later HoldDecoderStaff or
        // surface push even when no decoder is held yet.
        mVideoInfoCallback = callback;
        if (mWeakHard == null) {
            YMFLog.error(this,"[Render]notifyDecoderStaffToReleaseSurface mWeakHard == null");
            return;
        }

        HardDecodeWay hardDecodeWay = mWeakHard.get();
        if (null == hardDecodeWay) {
            YMFLog.error(this,"[Render]notifyDecoderStaffToReleaseSurface hardDecodeWay == null");
            return;
        }

        hardDecodeWay.setVideoInfoCallback(callback);
    }

    @Override
    public YspVideoViewInfo getVideoViewInfo(long streamId) {
        if (mWeakHard == null) {
            YMFLog.error(this,"[Render]notifyDecoderStaffToReleaseSurface mWeakHard == null");
            return null;
        }

        HardDecodeWay hardDecodeWay = mWeakHard.get();
        if (null == hardDecodeWay) {
            YMFLog.error(this,"[Render]notifyDecoderStaffToReleaseSurface hardDecodeWay == null");
            return null;
        }

        // This delegates to the decoder and returns null when none is held.
        return hardDecodeWay.getVideoViewInfo(streamId);
    }
}
