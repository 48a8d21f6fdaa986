/*
 * Displays video frames on a SurfaceView by copying a pixel buffer into a Bitmap and drawing it on
 * the surface canvas, while a native view handle created at construction receives surface, scale,
 * rotation, colour and stream-link calls. createByteBuffer sizes a Bitmap and a direct ByteBuffer
 * for one frame; drawCanvas then copies that buffer into the Bitmap, draws the visible width into
 * a target rectangle and posts it. newRenderFrameArrived and drawCanvas share the mFrameRendered
 * flag, so arrivals without a draw between them count as missed frames, and both feed render
 * statistics to StateMonitor. The group and stream ids stored on linking are what release() uses
 * to unlink before it frees the notifier, the bitmap and finally the native handle. Most public
 * calls first check that the native library is loaded and otherwise log and return.
 */
package com.yy.videoplayer.videoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.yy.videoplayer.decoder.PlayNotify;
import com.yy.videoplayer.decoder.StateMonitor;
import com.yy.videoplayer.decoder.VideoConstant;
import com.yy.videoplayer.decoder.YYVideoLibMgr;
import com.yy.videoplayer.render.YYRenderFrameBuffer;
import com.yy.videoplayer.utils.TimeUtil;
import com.yy.videoplayer.utils.YMFLog;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class YVideoViewExt extends SurfaceView implements SurfaceHolder.Callback, YSpVideoView {

	/**
	 * Native view handle returned by CreateView; 0 means no native view, either because the
	 * library was not loaded or after release().
	 */
	private long context = 0;

	/**
	 * ARGB colour filled behind each frame in drawCanvas; setClearColor updates it together with
	 * the native clear colour.
	 */
	private int bgColor = 0x0;

	/**
	 * Bitmap that receives each frame's pixels; its size and config come from createByteBuffer.
	 */
	private Bitmap drawBmp = null;

	/**
	 * Direct buffer handed out by createByteBuffer; drawCanvas rewinds it and copies it into
	 * drawBmp, so its byte layout must match drawBmp's config.
	 */
	private ByteBuffer bmpByteBuffer = null;

	protected int picWidth = 0;

	protected int picHeight = 0;

	/**
	 * Width of the visible part of each row, set on each draw and possibly smaller than picWidth;
	 * 0 means nothing has been drawn yet, which getVideoScreenshot treats as no screenshot.
	 */
	int mPicRealWidth = 0;

	PlayNotify playNotify;
	VideoConstant.ScaleMode mScaleMode = VideoConstant.ScaleMode.AspectFit;

	/**
	 * When true, drawCanvas rotates frames whose portrait or landscape shape differs from the
	 * canvas.
	 */
	boolean mAutoOrientation = false;

	boolean mIsReleased = false;

	/**
	 * -1 in both ids means no stream is linked; release() unlinks only when either one is set.
	 */
	private long mStreamId = -1;

	private long mGroupId = -1;

	/**
	 * Draw count and tick times for the frame-rate report in drawCanvas; mLastTime of 0 means the
	 * first rendered frame has not been reported yet.
	 */
	private int mRenderCnt = 0;

	private long mCurTime = 0;

	private long mLastTime = 0;

	private IVideoInfoCallback mVideoInfoCallback = null;

	/**
	 * Set after the first-frame delay is reported and not cleared in this class, so the report
	 * happens once per instance.
	 */
	private boolean mFirstFrameSeeFlag = false;

	/**
	 * Time of the last createByteBuffer call, used as the start of the first-frame delay.
	 */
	private long mFirstFrameArrivedTime = 0;

	private long mLastStatisticsTime = 0;

	/**
	 * Frames counted by newRenderFrameArrived with no draw since the previous arrival; reset to 0
	 * at each loss-rate report.
	 */
	private AtomicInteger mMissRenderFrameCount = new AtomicInteger(0);

	/**
	 * Set true after a posted draw and false after each arrival, so two arrivals with no draw
	 * between them count one miss.
	 */
	private AtomicBoolean mFrameRendered = new AtomicBoolean(false);

	// 铺满父容器
	public static final int kScaleModeFillParent = 0;

	// 保持视频原始宽高比
	public static final int kScaleModeAspectFit = 1; // default value

	// 按父容器的宽高比裁剪
	public static final int kScaleModeClipToBounds = 2;

	// 渲染时，画面不旋转
	public static final int kRotateAngle0 = 0;

	// 渲染时，画面旋转90度
	public static final int kRotateAngle90 = 1;

	// 渲染时，画面旋转180度
	public static final int kRotateAngle180 = 2;

	// 渲染时，画面旋转270度
	public static final int kRotateAngle270 = 3;

	/**
	 * State values passed to native SetSurfaceState.
	 */
	private static final int kSurfaceCreated = 0;

	private static final int kSurfaceDestroyed = 1;

	public YVideoViewExt(Context context) {
		// The application context is used instead of the given one, so the view does not keep the
		// caller's context.
		super(context.getApplicationContext());
		init(context.getApplicationContext(), true);
	}

	public YVideoViewExt(Context context, AttributeSet attrs) {
		super(context.getApplicationContext(), attrs);
		init(context.getApplicationContext(), true);
	}

	public YVideoViewExt(Context context, boolean enableCanvas) {
		super(context.getApplicationContext());
		init(context.getApplicationContext(), enableCanvas);
	}

    /**
     * The Context argument is not read. If the library is not loaded this returns with context 0,
     * no surface callback and playNotify unset. CreateView runs during construction, before
     * layout, when getWidth() and getHeight() are normally 0; the real size reaches native later
     * through surfaceChanged.
     */
    private void init(Context context, boolean enableCanvas) {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[call] LoadLibarary failed, YYVideoView.init context: %d", this.context);
			this.context = 0;
			return;
		}

		// Notify client video state when surface is created, changed, and
		// destroyed
		SurfaceHolder holder = getHolder();
		// Registering here routes the surface lifecycle to native through surfaceCreated,
		// surfaceChanged and surfaceDestroyed.
		holder.addCallback(this);

		setFocusable(true);

		// Initialize native scope
		this.context = CreateView(getWidth(), getHeight(), enableCanvas);

		try {
			// If the notifier fails to initialise the error is only logged, and mIsReleased stays
			// false either way.
			playNotify = new PlayNotify();
			playNotify.Init();
			mIsReleased = false;
		} catch (Exception ex) {
			YMFLog.error(this, "[call] failed to init notifier");
		}

		YMFLog.info(this, "[call] YYVideoView.init context: %d", this.context);
	}

	@Override
	public ViewType getViewType() {
	    return ViewType.SFView;
	}

	@Override
	public boolean setScaleMode(VideoConstant.ScaleMode scaleMode) {
		mScaleMode = scaleMode;
		if (scaleMode == VideoConstant.ScaleMode.AspectFit) {
			return setScaleMode(kScaleModeAspectFit);
		} else if (scaleMode == VideoConstant.ScaleMode.ClipToBounds) {
			return setScaleMode(kScaleModeClipToBounds);
		} else if (scaleMode == VideoConstant.ScaleMode.FillParent) {
			return setScaleMode(kScaleModeFillParent);
		} else {
			return false;
		}
	}

	@Override
	public VideoConstant.ScaleMode getScaleMode() {
		return mScaleMode;
	}

	@Override
	public boolean setScaleModeEx(int videoIndex, VideoConstant.ScaleMode scaleMode) {
        mScaleMode = scaleMode;
        if (scaleMode == VideoConstant.ScaleMode.AspectFit) {
            return setScaleMode(kScaleModeAspectFit);
        } else if (scaleMode == VideoConstant.ScaleMode.ClipToBounds) {
            return setScaleMode(kScaleModeClipToBounds);
        } else if (scaleMode == VideoConstant.ScaleMode.FillParent) {
            return setScaleMode(kScaleModeFillParent);
        } else {
            return false;
        }
	}

	@Override
	public VideoConstant.ScaleMode getScaleModeEx(int videoIndex) {
        return mScaleMode;
	}

	@Override
	public void setPlayListner(PlayNotify.PlayListner pl) {
		playNotify.setPlayListner(pl);
	}

	@Override
	public void linkToStream(long userGroupId, long streamId) {
		// unLinkFromStream() passes the stored ids back in the same order.
		mStreamId = streamId;
		mGroupId = userGroupId;
		// The ids are stored before the native link, so they stay set even if linking fails and
		// release() will still unlink them.
		linkToVideo(userGroupId, streamId);
	}

	@Override
	public void unLinkFromStream(long userGroupId, long streamId) {
		// Native unlink runs with the passed ids, then both stored ids are reset whatever the
		// result.
		unlinkFromVideo(userGroupId, streamId);

		mStreamId = -1;
		mGroupId = -1;
	}

	@Override
	public void unLinkFromStream() {
		// Uses the ids stored by linkToStream, which are -1 when nothing is linked.
		unlinkFromVideo(mGroupId, mStreamId);
		mStreamId = -1;
		mGroupId = -1;
	}

	@Override
	public void init() {
		// init(Context, boolean) never reads its Context argument, so null is accepted.
		init(null, true);
	}

	@Override
	public void release() {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[call] LoadLibarary failed, YVideoView.release");
			this.context = 0;
			return;
		}

		YMFLog.info(this, "[call] YYVideoView.release context: %d", this.context);

		try {
			// Marked released before teardown, so isReleased() reports true even if the notifier
			// release throws.
			mIsReleased = true;
			if (null != playNotify) {
				playNotify.Release();
				playNotify = null;
			}
		} catch (Exception e) {
			if (e != null) {
				YMFLog.error(this, e.getMessage());
			}
		}

		// Removing the callback first stops surface events from reaching the native view that is
		// about to be released.
		getHolder().removeCallback(this);

		if (drawBmp != null) {
			drawBmp.recycle();
			drawBmp = null;
			bmpByteBuffer = null;
		}

		// Runs after playNotify has been set to null, so unlinkFromVideo skips EndPlay on this
		// path.
		if (mStreamId != -1 || mGroupId != -1) {
			unLinkFromStream(mGroupId, mStreamId);
		}

		// The handle is zeroed after the native release, so later calls pass 0 rather than the
		// freed handle.
		ReleaseView(this.context);
		this.context = 0;
		if (drawBmp != null) {
			drawBmp.recycle();
			drawBmp = null;
			bmpByteBuffer = null;
		}
	}

	@Override
	public void onPause() {
	    // do nothing for surface view
	}

	@Override
    public void onResume() {
	    // do nothing for surface view
    }

	@Override
    public void setOrientation(OrientationType orientationType, int rotateAngle, boolean adjustImmediately) {
	    // Do nothing
	}

	@Override
	public void onParentSizeChanged(int width, int height) {
	    // Do nothing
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
	public void setVrStream(boolean value) {
	    // Do nothing
	}

    /**
     * Exposes the native handle: 0 when init failed or after release().
     */
    public long getViewContext() {
        return context;
    }

	/**
	 * Expects one of the kScaleMode constants, passed straight to native without a range check.
	 */
	public boolean setScaleMode(int scaleMode) {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[call] LoadLibarary failed, YYVideoView.setScaleMode, mode %d", scaleMode);
			return false;
		}

		YMFLog.info(this, "[call] YYVideoView.setScaleMode, mode %d", scaleMode);

		return SetScaleMode(this.context, scaleMode);
	}

    /**
     * Expects one of the kRotateAngle constants (0 to 3), passed unchanged to native.
     */
    public boolean setRotateAngle(int rotateAngle) {
        if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
            YMFLog.error(this, "[call] LoadLibarary failed, YYVideoView.setRotateAngle, rotateAngle %d", rotateAngle);
            return false;
        }

        YMFLog.info(this, "[call] YYVideoView.setRotateAngle, rotateAngle %d", rotateAngle);
        return SetRotageAngle(this.context, rotateAngle);
    }

	public boolean setClearColor(int color) {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[call] LoadLibarary failed, YYVideoView.setClearColor, color %d", color);

			return false;
		}

		YMFLog.error(this, "[call] YYVideoView setClearColor, color %d", color);

		this.bgColor = color;

		// Only red, green and blue reach native, and the byte casts keep the bit pattern, so 200
		// becomes -56; the alpha of color still affects the canvas fill in drawCanvas.
		return SetClearColor(this.context, (byte) Color.red(color), (byte) Color.green(color),
				(byte) Color.blue(color));
	}

	public boolean linkToVideo(long userGroupId, long streamId) {
		// Synchronized on the view so concurrent link calls do not interleave the native link with
		// the notifier id updates.
		synchronized (this) {
			if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
				// Ids are logged as high and low 32-bit halves; for example 0x100000002 logs as 1
				// and 2.
				YMFLog.error(this,
						"[call] LoadLibarary failed, YYVideoView.linkToVideo groupId %d %d, streamId %d %d, context %d",
						userGroupId >> 32, userGroupId & 0xFFFFFFFFL, streamId >> 32, streamId & 0xFFFFFFFFL, this.context);

				return false;
			}

			int result = LinkToVideoStream(this.context, userGroupId, streamId);

			YMFLog.info(this,
					"[call] YYVideoView.linkFromVideo groupId %d %d, streamId %d %d, res %d, context %d",
					userGroupId >> 32, userGroupId & 0xFFFFFFFFL, streamId >> 32, streamId & 0xFFFFFFFFL, result, this.context);

			// The notifier is reset and given the new ids even when the native link failed; only
			// the return value shows failure.
			playNotify.EndPlay(false);
			playNotify.setVideoIds(userGroupId, streamId);
			// Registers this stream's view with StateMonitor as a non-GL view.
			StateMonitor.instance().NotifyAddView(streamId, 0, VideoConstant.ViewType.NO_GL_VIDEO_VIEW, "YVideoViewExt");
			return (result == 0);
		}
	}

    @Override
    public void unLinkFromStreamExt(long userGroupId, long streamId, int videoChannel) {
        // videoChannel is ignored because this view shows one stream.
        unLinkFromStream(userGroupId, streamId);
    }

    public boolean unlinkFromVideo(long userGroupId, long streamId) {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this,
					"[call] LoadLibarary failed, YYVideoView.unlinkFromVideo groupId %d %d, streamId %d %d, context %d",
					userGroupId >> 32, userGroupId & 0xFFFFFFFFL, streamId >> 32, streamId & 0xFFFFFFFFL, this.context);

			return false;
		}

		// The monitor is told before the native unlink, whatever that unlink returns.
		StateMonitor.instance().NotifyRemoveView(streamId);

		int result = UnlinkFromVideoStream(this.context, userGroupId, streamId);
		// playNotify is null here when called from release(), which clears it first.
		if (null != playNotify) {
			playNotify.EndPlay(true);
		}

		YMFLog.info(this, "[call] YYVideoView.unlinkFromVideo groupId %d %d, streamId %d %d, res %d context %d",
				userGroupId >> 32, userGroupId & 0xFFFFFFFFL, streamId >> 32, streamId & 0xFFFFFFFFL, result, this.context);

		return (result == 0);
	}

	public boolean isLinkToVideo(long userGroupId, long streamId) {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[call] LoadLibarary failed, YYVideoView.IsLinkToVideoStream");
			return false;
		}

		return IsLinkToVideoStream(this.context, userGroupId, streamId);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[call] LoadLibarary failed, YYVideoView.SetSurfaceState, context %d, state %d", context,
					kSurfaceCreated);
			return;
		}

		// The new Surface is handed to native before the state is marked created.
		ChangeSurface(context, holder.getSurface());
		YMFLog.info(this, "[call] YYVideoView.SetSurfaceState, context %d, state %d", context, kSurfaceCreated);
		SetSurfaceState(context, kSurfaceCreated);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[call] LoadLibarary failed, YYVideoView.ChangeFrame");
			return;
		}

		YMFLog.info(this, "[call] YYVideoView.ChangeFrame, width: %d, height: %d, context: %d", width, height, context);

		// The frame spans the whole surface, so right and bottom are the new width and height.
		ChangeFrame(this.context, 0, 0, width, height);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[call] LoadLibarary failed, YYVideoView.SetSurfaceState, context: %d state %d.",
					this.context, kSurfaceDestroyed);
			return;
		}

		YMFLog.info(this, "[call] YYVideoView.SetSurfaceState, context: %d state %d.", this.context, kSurfaceDestroyed);

		// Only the state changes here; the Surface passed in surfaceCreated is not replaced.
		SetSurfaceState(this.context, kSurfaceDestroyed);
	}

	/**
	 * Called on each frame arrival; index is not used. Loss is reported as missed frames per
	 * second, e.g. 30 misses over 6000 ms gives 30*1000/6000 = 5.0.
	 */
	public void newRenderFrameArrived(int index) {
	    // The first call starts the statistics window.
	    if (mLastStatisticsTime == 0) {
	        mLastStatisticsTime = System.currentTimeMillis();
	    }

	    // No draw since the last arrival means the previous frame was never rendered.
	    if (!mFrameRendered.get()) {
	        mMissRenderFrameCount.getAndIncrement();
	    }

	    long now = System.currentTimeMillis();
	    if (now - mLastStatisticsTime >= 6000) {
	        StateMonitor.NotifyRenderLostRate(mStreamId, (float) (mMissRenderFrameCount.getAndSet(0) * 1000) / (now - mLastStatisticsTime));
	        mLastStatisticsTime = now;
	    }

	    // Cleared so the next arrival counts a miss unless drawCanvas posts a frame first.
	    mFrameRendered.set(false);
	}

	/**
	 * create a byte buffer for YY video common view
	 */
	public ByteBuffer createByteBuffer(int index, int width, int height, int bitsPerPixel) {
		// The previous bitmap is recycled and its buffer dropped, so a buffer returned earlier
		// must not be used after this call.
		if (drawBmp != null) {
			drawBmp.recycle();
			drawBmp = null;
			bmpByteBuffer = null;
		}

		// picWidth and picHeight change even when the format is rejected below.
		this.picWidth = width;
		this.picHeight = height;

		try {
			// Only 32 bpp (ARGB_8888) and 16 bpp (RGB_565) are supported; anything else returns
			// null and leaves drawBmp null.
			if (bitsPerPixel == 32) {
				drawBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			} else if (bitsPerPixel == 16) {
				drawBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			} else // other format, not supported
			{
				return null;
			}
		} catch (OutOfMemoryError ex) {
		    YMFLog.error(this, "[call] createBitmap out of memory! YYVideoView.createByteBuffer");
			return null;
		}

		if (bmpByteBuffer != null)
			return bmpByteBuffer;
		try {
			// Size is bytes per pixel times pixel count, e.g. 32 bpp at 640x360 gives 4*640*360 =
			// 921600 bytes; if allocation fails the error is logged and null is returned.
			bmpByteBuffer = ByteBuffer.allocateDirect(bitsPerPixel / 8 * width * height);
		} catch (Throwable e) {
			YMFLog.error(this, e.getMessage());
		}

		// Starts the first-frame delay measured in drawCanvas.
		mFirstFrameArrivedTime = System.currentTimeMillis();

		return bmpByteBuffer;
	}

	/**
	 * get the bitmap onject of video view's,if error or recycle, will return
	 * null
	 */
	@Override
	public Bitmap getVideoScreenshotExt(int channel) {
		// channel is ignored.
		return getVideoScreenshot();
	}

	/**
	 * get the bitmap onject of video view's,if error or recycle, will return
	 * null
	 */
	@Override
	public Bitmap getVideoScreenshot() {
		if (drawBmp == null || drawBmp.isRecycled() || mPicRealWidth == 0)
			return null;
		// Only the left mPicRealWidth columns are copied, so the region beyond the real width is
		// left out.
		return Bitmap.createBitmap(drawBmp, 0, 0, mPicRealWidth, picHeight);
	}

	/**
	 * YY canvas draw common function
	 */
	public void drawCanvas(int index, int x, int y, int width, int height, int picRealWidth) {
		// These checks fail until createByteBuffer succeeds, and after release() or a rejected
		// format.
		if (bmpByteBuffer == null) {
		    YMFLog.error(this, "[call] Invalid draw canvas request, byte buffer is not found!");
			return;
		}
		if (drawBmp == null || drawBmp.isRecycled()) {
		    YMFLog.error(this, "[call] Invalid draw canvas request, draw bitmap is not found!");
			return;
		}

		// Kept for getVideoScreenshot.
		mPicRealWidth = picRealWidth;

		// Source is the left picRealWidth columns; destination is the caller's rectangle in canvas
		// coordinates.
		Rect rec = new Rect(0, 0, picRealWidth, picHeight);
		RectF dstRectF = new RectF(x, y, x + width, y + height);

		try {
			// Rewinding resets the position to 0, so the whole frame is copied however the buffer
			// was last read or written.
			bmpByteBuffer.rewind();
			drawBmp.copyPixelsFromBuffer(bmpByteBuffer);

			playNotify.DrawNotify();

            // Delay since the last createByteBuffer call, sent on the first draw that gets this
            // far, before the canvas lock and whether or not it succeeds.
            if (!mFirstFrameSeeFlag) {
                YYVideoLibMgr.instance().onFirstFrameSeeNotify(mGroupId, mStreamId, System.currentTimeMillis() - mFirstFrameArrivedTime);
                mFirstFrameSeeFlag = true;
            }

			Canvas canvas = super.getHolder().lockCanvas();
			if (canvas != null) {
				// The canvas is posted even when drawing throws, so later frames can lock it.
				try {
					// SRC mode replaces every pixel with bgColor, alpha included, clearing the
					// previous frame.
					canvas.drawColor(bgColor, PorterDuff.Mode.SRC);
					// rotate when the video and the canvas differ in orientation
					if( mAutoOrientation && (picRealWidth < picHeight) != (canvas.getWidth() < canvas.getHeight()) ) {
					    // The rectangle is recomputed first, then the canvas turns 90 degrees
					    // about that rectangle's centre, so the bitmap drawn into it fills the
					    // view sideways.
					    caculateNewRenderDstRect(dstRectF);
					    canvas.rotate(90,(dstRectF.left+dstRectF.right)/2, (dstRectF.top+dstRectF.bottom)/2);
					}
					canvas.drawBitmap(drawBmp, rec, dstRectF, null);
				} finally {
					super.getHolder().unlockCanvasAndPost(canvas);
				}
				canvas = null;

				mRenderCnt++;
				mCurTime = TimeUtil.getTickCount();
				// The first posted frame reports its tick time as the first rendered frame and
				// starts the rate window.
				if (mLastTime == 0) {
				    mLastTime = mCurTime;
				    StateMonitor.NotifyFirstFrameRendered(mStreamId, mCurTime);
				}

				// Reports how many frames were posted in the interval, then restarts the count.
				if (mCurTime - mLastTime >= 1000) {
				    StateMonitor.instance().NotifyRenderFrameRate(mStreamId, mRenderCnt);

				    mLastTime = mCurTime;
				    mRenderCnt = 0;
				}

	            // Tells newRenderFrameArrived this frame was shown; not set when locking fails.
	            mFrameRendered.set(true);
			} else {
			    YMFLog.error(this, "[call] Lock canvas failed!");
			}
		} catch (Throwable e) {
			YMFLog.error(this, e.getMessage());
		}
	}

    /**
     * Fits the rectangle, turned a quarter turn, into the whole view with its aspect ratio kept
     * and centred. Example: view 1080x1920 and rect 1080x608 give fitRatio_w 608/1080≈0.563 and
     * fitRatio_h 1080/1920=0.5625, so the first branch gives 1080 by about 1918, swapped to 1918
     * by 1080 and placed at left -419, top 420; rotated about its centre it covers 1080x1918 of
     * the view.
     */
    private void caculateNewRenderDstRect(RectF rectF)
    {
        float videoRealHeight = rectF.bottom - rectF.top;
        float videoRealWidth = rectF.right - rectF.left;
        float fillParentCanvasWidth = this.getWidth();
        float fillParentCanvasHeight = this.getHeight();
        float fitRatio_w = videoRealHeight / fillParentCanvasWidth;
        float fitRatio_h = videoRealWidth / fillParentCanvasHeight;
        
        float newVideoRealWidth = fillParentCanvasWidth;
        float newVideoRealHeight =fillParentCanvasHeight;
        // The larger ratio marks the view side that limits the rotated size; that side is filled
        // and the other is scaled to keep the aspect ratio.
        if (fitRatio_w >= fitRatio_h) {
            newVideoRealWidth = fillParentCanvasWidth;
            newVideoRealHeight = videoRealWidth/fitRatio_w;
        } else {
            newVideoRealHeight = fillParentCanvasHeight;
            newVideoRealWidth = videoRealHeight/fitRatio_h;
        }
        // swap width and height for the rotated drawing
        float tmp = newVideoRealWidth;
        newVideoRealWidth = newVideoRealHeight;
        newVideoRealHeight = tmp;
        
        // Offsets can be negative when the unrotated rectangle is wider than the view, as in the
        // example; the rotation brings it back inside.
        float left = (fillParentCanvasWidth-newVideoRealWidth)/2;
        float top = (fillParentCanvasHeight-newVideoRealHeight)/2;
        
        rectF.left = left;
        rectF.right = left+newVideoRealWidth;
        rectF.top = top;
        rectF.bottom = top+newVideoRealHeight;
    }

    @Override
    public void setVideoInfoCallback(IVideoInfoCallback iVideoInfoCallback) {
        mVideoInfoCallback = iVideoInfoCallback;
    }
    
    @Override
    public void stopRender() {   
    }

    /**
     * Each native call below takes the CreateView handle as its context; after release() that
     * handle is 0.
     */
    private native long CreateView(int windowWidth, int windowHeight, boolean enableCanvas);

	private native void ReleaseView(long context);

	private native void ChangeSurface(long context, Object surface);

	private native void SetSurfaceState(long context, int state);

	private native void ChangeFrame(long context, int left, int top, int right, int bottom);

	private native boolean SetScaleMode(long context, int scaleMode);

	private native boolean SetRotageAngle(long context, int rotateAngle);

	private native boolean SetClearColor(long context, byte red, byte green, byte blue);

	private native boolean IsLinkToVideoStream(long context, long userGroupId, long streamId);

	private native int LinkToVideoStream(long context, long userGroupId, long streamId);

	private native int UnlinkFromVideoStream(long context, long userGroupId, long streamId);

	public native static int LoadTest();

	@Override
	public void linkToStreamExt(long userGroupId, long streamId, int videoChannel) {
	}
	
	@Override
	public YspVideoViewInfo getVideoViewInfo(long streamId){
		return null;
		
	}
}
