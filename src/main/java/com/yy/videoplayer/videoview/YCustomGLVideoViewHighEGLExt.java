/*
 * Renders a decoded YUV video stream into a SurfaceView with OpenGL ES on a dedicated looper
 * thread. Public methods may be called from any thread: each one checks mReady and posts a message
 * to RenderHandler, and the render thread alone owns the EGL context, the three luminance textures
 * and the frame buffer. When the frame buffer reports a new frame, or a vsync tick arrives,
 * handleVsync uploads the Y, U and V planes and draws them through the YUV program or the VR
 * library, then swaps the window surface. Surface lifecycle callbacks create and release that
 * window surface; a fair lock plus an atomic flag keep a draw from running once surfaceDestroyed
 * has fired. Construction, screenshots and release block the caller for up to 500 ms on monitor
 * objects that the render thread notifies.
 */
package com.yy.videoplayer.videoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.EGLSurface;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.yy.videoplayer.decoder.PlayNotify;
import com.yy.videoplayer.decoder.PlayNotify.PlayListner;
import com.yy.videoplayer.decoder.SmoothnessCounter;
import com.yy.videoplayer.decoder.StateMonitor;
import com.yy.videoplayer.decoder.VideoConstant;
import com.yy.videoplayer.decoder.VideoConstant.ScaleMode;
import com.yy.videoplayer.decoder.VideoSizeUtils;
import com.yy.videoplayer.decoder.ViewLiveStatManager;
import com.yy.videoplayer.decoder.YYVideoLibMgr;
import com.yy.videoplayer.decoder.gles_decoder.EglCore;
import com.yy.videoplayer.decoder.gles_decoder.FullFrameRect;
import com.yy.videoplayer.decoder.gles_decoder.Texture2dProgram;
import com.yy.videoplayer.decoder.gles_decoder.WindowSurface;
import com.yy.videoplayer.render.VideoRenderNotify;
import com.yy.videoplayer.render.YYRenderFrameBuffer;
import com.yy.videoplayer.stat.PlayerExceptionDataStat;
import com.yy.videoplayer.stat.VideoDataStatHelper;
import com.yy.videoplayer.utils.TimeUtil;
import com.yy.videoplayer.utils.VideoEntities;
import com.yy.videoplayer.utils.YMFLog;
import com.yy.videoplayer.vr.VRLibrary;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import static android.opengl.GLES20.*;

/**
 * Runnable supplies the render thread body, VsyncNotifier receives ticks while a window surface
 * exists, and SurfaceHolder.Callback2 forwards surface lifecycle events to the render thread.
 */
public class YCustomGLVideoViewHighEGLExt extends SurfaceView implements
        Runnable, VsyncRelay.VsyncNotifier, SurfaceHolder.Callback2, YSpVideoView {
    private static final String TAG = "YCustomGLVideoViewHighEGLExt";
    /**
     * Set on the render thread once mHandler exists and cleared after the looper ends; every
     * public entry point checks it before touching mHandler, so calls made before it is set are
     * dropped silently.
     */
    private AtomicBoolean mReady = new AtomicBoolean(false);
    /**
     * The constructor waits on this lock until run() has finished InitEGL, for at most 500 ms.
     */
    private final Object mStartLock = new Object();
    /**
     * release() waits on this lock until the finally block of run() has torn down EGL.
     */
    private final Object mQuitLock = new Object();
    /**
     * getVideoScreenshot waits on this lock while the render thread fills in a ScreenShotInfo.
     */
    private final Object mScreenShotLock = new Object();
    /**
     * Notified at the end of handleSurfaceDestroyed.
     */
    private final Object mSurfaceDestroyLock = new Object();
    private RenderHandler mHandler;
    private EglCore mEglCore;
    /**
     * A 320x240 offscreen surface that stays current whenever no window surface exists, so texture
     * and program calls always have a context.
     */
    private EGLSurface mEnvSurface;
    private FullFrameRect mVideoScreen;
    private WindowSurface mVideoWindowSurface;
    /**
     * One luminance texture per plane; the shader combines the three at draw time.
     */
    private TexturePack mYChannel;
    private TexturePack mUChannel;
    private TexturePack mVChannel;

    /**
     * The 64 values are placeholders until the first frame; the first real frame differs from them
     * and triggers the size-change path in handleVsync.
     */
    private int mImageWidth = 64;
    private int mImageHeight = 64;
    /**
     * Padded row length from getWidth(), as opposed to the visible width from getPixWidth(); the
     * gap between them is cropped by calcSrcTransform.
     */
    private int mImageStrideWidth = 64;
    
    /**
     * mSrcTransform is the base texture matrix (crop plus vertical flip); mTransform is that
     * matrix with any orientation rotation applied by updateDisplayRegion, and it is what gets
     * drawn with.
     */
    private float[]	mSrcTransform;
    private float[] mTransform;

    /**
     * Holds the video size, the surface size and the viewport computed from them.
     */
    private VideoEntities.VideoSizes mVideoSizes = new VideoEntities.VideoSizes();
        
    private SurfaceScaleInfo mSurfaceScaleInfo = new SurfaceScaleInfo();

    /**
     * Stays false until the first upload, so redraw, resize and scale changes don't draw textures
     * that hold no data.
     */
    private boolean mIsImageLoaded = false;
    
    private Thread mThread;
    private PlayNotify mPlayNotify;

    private YYRenderFrameBuffer mFrameBuffer;
    private YYRenderFrameBuffer.newYUVFrameArrivedCallBack callback;

    private long mUserGroupId = 0;
    private long mStreamId = 0;

    /**
     * When RenderOneFrame returns true, handleVsync reports the coefficient of variation of render
     * intervals and the counter resets.
     */
    private SmoothnessCounter mSmoothnessCounter = new SmoothnessCounter(5000);

    /**
     * Pending render notifications, batched and flushed by onVideoRenderNotify.
     */
    private ArrayList<VideoRenderNotify> mVideoRenderNotifys = new ArrayList<VideoRenderNotify>();

    private IVideoInfoCallback	mVideoInfoCallback = null;

    /**
     * Frame and failure logs are written once per 500 events.
     */
    private static final int VIDEO_DATA_LOG = 500;
    private long mVideoDataCnt = 0;
    private long mRenderFailCnt = 0;

    private VRLibrary mVRLibrary;
    private boolean mIsVrStream = false;
    /**
     * Once set, handleVsync returns at its first line for every later frame; nothing in this class
     * clears it.
     */
    private boolean mStopRender = false;

    @Override
    public void stopRender() {
        mStopRender = true;
    }

    private boolean mFirstFrameRendered = false;
    private long mFirstFrameTs = 0;
    /**
     * Starts at -1 because handleVsync increments it before the first-frame report, so that report
     * carries 0.
     */
    private int mFrames = -1;

    // render frame rate statistics
    private int mRenderCnt = 0;
    /**
     * mLastTime of 0 means no window has started; the first rendered frame seeds it.
     */
    private long mCurTime = 0;
    private long mLastTime = 0;

    /**
     * A fair lock guarding the window surface; the UI thread takes it in surfaceDestroyed and the
     * render thread takes it around draws and surface teardown.
     */
    private ReentrantLock mSurfaceDestoryedLock = new ReentrantLock(true);

    /**
     * Set under mSurfaceDestoryedLock on the UI thread before the destroy message is posted, so
     * any draw that runs afterwards skips the surface even though it has not been released yet.
     */
    private AtomicBoolean mSurfaceDestoryedState = new AtomicBoolean(false);

    /**
     * One-shot flag for onFirstFrameSeeNotify, set on the first draw attempt that reaches a live
     * surface.
     */
    private boolean mFirstFrameSeeFlag = false;

    /* usage:
        init
        setScaleMode and other view control setting
        setPlayListner
        linkToStream
        onResume
        ...
        onPause
        UnlinktoStream (optional)
        release
     */

    public YCustomGLVideoViewHighEGLExt(Context context) {
        // The application context is passed to super, so the view holds no reference to an
        // Activity context.
        super(context.getApplicationContext());
        InitThread();
    }

    public YCustomGLVideoViewHighEGLExt(Context context, AttributeSet attrs) {
        super(context.getApplicationContext(), attrs);
        InitThread();
    }

    public YCustomGLVideoViewHighEGLExt(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context.getApplicationContext(), attrs, defStyleAttr);
        InitThread();
    }

    public YCustomGLVideoViewHighEGLExt(Context context, AttributeSet attrs,
                                        int defStyleAttr, int defStyleRes) {
        super(context.getApplicationContext(), attrs, defStyleAttr, defStyleRes);
        InitThread();
    }
    
    /**
     * Registers the holder callback, then starts the render thread at maximum priority and waits
     * for run() to finish InitEGL.
     */
    private void InitThread() {
        getHolder().addCallback(this);
        YMFLog.infoWithoutLineNum(this, "[Render]YCustomGLVideoView construct");

        mThread = new Thread(YCustomGLVideoViewHighEGLExt.this);
        mThread.setPriority(Thread.MAX_PRIORITY);
        mThread.setName("YCustomGLVideoView");

        // Starting the thread inside the monitor means run() cannot enter its own synchronized
        // block to notify until wait() here has released the monitor, so the notify cannot be
        // lost; if init throws, the wait ends only by timeout.
        synchronized (mStartLock) {
            try {
                mThread.start();
                mStartLock.wait(500);
            } catch (Throwable e) {
                YMFLog.error(this, e.getMessage());
            }
        }

        YMFLog.info(this, "[Render]YCustomGLVideoView construct done Stack, usevsync:"
                        + false);
    }

    @Override
    public YYRenderFrameBuffer getRenderFrameBuffer() {
        return mFrameBuffer;
    }

    @Override
    public void setVrStream(boolean vrStream) {
        mIsVrStream = vrStream;
    }

    @Override
    public YSpVideoView.ViewType getViewType() {
        return YSpVideoView.ViewType.CustomGLView;
    }

    /**
     * Always returns true, including when the call is dropped because the render thread isn't
     * ready.
     */
    @Override
    public boolean setScaleMode(ScaleMode scaleMode) {
        if (mReady.get()) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_SCALEMODE, scaleMode));
        }
        return true;
    }

    @Override
    public ScaleMode getScaleMode() {
        return mSurfaceScaleInfo.scaleMode;
    }

    /**
     * videoIndex is ignored; the view shows a single stream, so this behaves like setScaleMode.
     */
    @Override
    public boolean setScaleModeEx(int videoIndex, ScaleMode scaleMode) {
        if (mReady.get()) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_SCALEMODE, scaleMode));
        }
        return true;
    }

    @Override
    public ScaleMode getScaleModeEx(int videoIndex) {
        return mSurfaceScaleInfo.scaleMode;
    }

    @Override
    public Bitmap getVideoScreenshotExt(int videoIndex) {
        return getVideoScreenshot();
    }

    /**
     * Blocks the caller for up to 500 ms while the render thread converts the current frame to
     * RGB565; the ScreenShotInfo object is shared between the two threads, and the result is null
     * when the view isn't ready or success hasn't been reported when the wait ends.
     */
    @Override
    public Bitmap getVideoScreenshot() {
    	Bitmap bmp = null;
    	ScreenShotInfo info = new ScreenShotInfo();
    	info.isSuccess = false;
    	if (mReady.get()) {
	        synchronized (mScreenShotLock) {
	        	// The message is posted while holding mScreenShotLock, so handleGetScreenShot's
	        	// notifyAll cannot run before this thread has entered wait().
	        	mHandler.sendMessage(mHandler.obtainMessage(MSG_GET_SCREENSHOT, info));
	        	try {
	        		mScreenShotLock.wait(500);
	        	}
	        	catch (Throwable t) {
                    YMFLog.info(this, t.getMessage());
	        	}
	        }
    	}
    	if (info.isSuccess) {
    		// RGB_565 uses 2 bytes per pixel, matching the buffer built from
    		// RGB565ImageWithNoPadding; for example 640x360 needs 460800 bytes.
    		bmp = Bitmap.createBitmap(info.width, info.height, Bitmap.Config.RGB_565);
    		if (bmp != null) {
    			bmp.copyPixelsFromBuffer(info.pixelBuffer);
    		}
            else {
    			YMFLog.error(this, " Bitmap.createBitmap failed!");
    		}
    	}
        YMFLog.info(this, "[Render]YCustomGLVideoView GetScreenShot isSuccess "
                + info.isSuccess 
                + " width " + info.width
                + " height " + info.height);
    	return bmp;
    }

    /**
     * Posted to the render thread because mPlayNotify is created and used there.
     */
    @Override
    public void setPlayListner(final PlayListner pl) {
        if (mReady.get()) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_PLAYLISTENER, pl));
        }
    }

    /**
     * Stat and monitor notifications happen at once on the caller's thread, while the frame buffer
     * link and the change of IDs happen later on the render thread.
     */
    @Override
    public void linkToStream(final long userGroupId, final long streamId) {
        YMFLog.info(this, "[Render][fastVideo]YCustomGLVideoView linktostream streamId = "
                        + streamId + ", userGroupId = " + userGroupId);
        if (mReady.get()) {
            ViewLiveStatManager.getInstace().notifyEventTime(0, 3);
            StateMonitor.instance().NotifyAddView(streamId, 0, VideoConstant.ViewType.CUSTOM_GL_VIDEO_VIEW_HIGH, TAG);
            StreamInfo si = new StreamInfo();
            si.userGroupId = userGroupId;
            si.streamId = streamId;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_LINKTOSTREAM, si));
        }
    }

    @Override
    public void linkToStreamExt(long userGroupId, long streamId, int videoIndex) {

    }

    /**
     * videoIndex is ignored and the call goes to the two-argument unlink.
     */
    @Override
    public void unLinkFromStreamExt(long userGroupId, long streamId, int videoIndex) {
        unLinkFromStream(userGroupId, streamId);
    }

    @Override
    public void unLinkFromStream(final long userGroupId, final long streamId) {
        YMFLog.info(this, "[Render][fastVideo]YCustomGLVideoView unlinktostream streamId = " + streamId + ", userGroupId = " + userGroupId);
        if (mReady.get()) {
            StreamInfo si = new StreamInfo();
            si.userGroupId = userGroupId;
            si.streamId = streamId;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_UNLINKTOSTREAM, si));
            // Monitors are notified right away, before the render thread has processed the unlink
            // message.
            StateMonitor.instance().NotifyRemoveView(streamId);
            ViewLiveStatManager.getInstace().notifyEventTime(4, 3);
        }
    }

    /**
     * Uses the IDs stored by the last handleLinktoStream on the render thread, read here on the
     * caller's thread.
     */
    @Override
    public void unLinkFromStream() {
        YMFLog.info(this, "[Render][fastVideo]YCustomGLVideoView unlinktostream no param, streamId = " + mStreamId + ", userGroupId = " + mUserGroupId);
        if (mReady.get()) {
            StreamInfo si = new StreamInfo();
            si.userGroupId = mUserGroupId;
            si.streamId = mStreamId;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_UNLINKTOSTREAM, si));
            StateMonitor.instance().NotifyRemoveView(mStreamId);
            ViewLiveStatManager.getInstace().notifyEventTime(4, 3);
        }
    }

    /**
     * Does anything only after release() has nulled mThread; a fresh SurfaceScaleInfo is needed
     * because DeInitEGL sets the old one to null.
     */
    @Override
    public void init() {
        if (mThread == null) {
            mSurfaceScaleInfo = new SurfaceScaleInfo();
            InitThread();
        }
    }

    /**
     * Removes the holder callback first so no further surface messages are posted, drops queued
     * vsync and frame messages so MSG_QUIT is reached sooner, then waits up to 500 ms for run() to
     * finish DeInitEGL.
     */
    @Override
    public void release() {
        YMFLog.info(this, TAG + "release...");
        getHolder().removeCallback(this);
        if (mReady.get()) {
            synchronized (mQuitLock) {
                try {
                    mHandler.removeMessages(MSG_VSYNC_ARRIVED);
                    mHandler.removeMessages(MSG_NEW_YUV_FRAME_ARRIVE);

                    // Posted while holding mQuitLock, so the notifyAll in run()'s finally block
                    // cannot happen before wait() begins.
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_QUIT));
                    mQuitLock.wait(500);
                    YMFLog.info(this, "[Render]YCustomGLVideoView Quit");
                }
                catch (Throwable e) {
                    YMFLog.error(this, "[Render]YCustomGLVideoView Quit throwable " + e.getMessage());
                }
            }
            // Nulled even if the wait timed out, so isReleased() reports true and init() can start
            // a new thread.
            mThread = null;
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
    
    @Override
    public void setOrientation(YSpVideoView.OrientationType orientationType,
                               int rotateAngle,
                               boolean adjustImmediately) {
    	if (mReady.get()) {
    		// The rotation angle goes in arg1 and the orientation type in obj, which is what
    		// RenderHandler reads for MSG_SET_ORIENTATION.
    		mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ORIENTATION, rotateAngle, adjustImmediately ? 1 : 0, orientationType));
    	}
    }

    @Override
    public void onParentSizeChanged(int w, int h) {

    }

    @Override
    public boolean isReleased() {
        // True only after release() has cleared mThread; a constructed view always has a thread.
        return mThread == null;
    }

    //////////////////// vsync notify ///////////////////////

    @Override
    public void OnVsyncArrived(long frameTimeNanos) {
        if (mReady.get()) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_VSYNC_ARRIVED, frameTimeNanos));
        }
    }

    /**
     * Owned by the render thread; DeInitEGL sets it to null, which is why updateDisplayRegion and
     * handleSurfaceDestroyed check for null.
     */
    private static class SurfaceScaleInfo {
        public int width = 64;
        public int height = 64;
        public int parentWidth = 64;
        public int parentHeight = 64;
        public int rotateAngle = 0;
        public OrientationType orientationType = OrientationType.Normal;
        public ScaleMode scaleMode = ScaleMode.AspectFit;
        public View videoView;
        public Surface surface;
    }

    private static class StreamInfo {
        public long userGroupId;
        public long streamId;
    }
    
    /**
     * Written by the render thread and read by the thread that called getVideoScreenshot once its
     * wait ends.
     */
    private static class ScreenShotInfo {
    	public boolean isSuccess;
    	public Buffer pixelBuffer;
    	public int width;
    	public int height;
    }

    /**
     * A width and height of -1 mean no texture storage has been allocated yet, so the next upload
     * takes the glTexImage2D path.
     */
    private static class TexturePack {
        public int textureId  = -1;
        public int width  = -1;
        public int height  = -1;
    }

    /**
     * Message codes dispatched by RenderHandler.handleMessage on the render thread.
     */
    private static final int MSG_QUIT = 0;
    private static final int MSG_SURFACE_REDRAWNEEDED = 1;
    private static final int MSG_SURFACE_CREATED = 2;
    private static final int MSG_SURFACE_CHANGED = 3;
    private static final int MSG_SURFACE_DESTROYED = 4;
    private static final int MSG_SET_SCALEMODE = 5;
    private static final int MSG_GET_SCREENSHOT = 6;
    private static final int MSG_SET_PLAYLISTENER = 7;
    private static final int MSG_LINKTOSTREAM = 8;
    private static final int MSG_UNLINKTOSTREAM = 9;
    private static final int MSG_SET_ORIENTATION = 10;
    private static final int MSG_VSYNC_ARRIVED = 11;
    private static final int MSG_SETVIDEINFOCALLBACK = 12;
    private static final int MSG_NEW_YUV_FRAME_ARRIVE = 13;

    /**
     * Runs on the UI thread and only posts the request, so it returns before the redraw has
     * happened.
     */
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
        if (mReady.get()) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SURFACE_REDRAWNEEDED, holder.getSurface()));
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        YMFLog.info(TAG, "[Render]surface created");
        if (mReady.get()) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SURFACE_CREATED, holder.getSurface()));
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        YMFLog.info(TAG, "[Render]surface changed width height " + width + " " + height);
        if (mReady.get()) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SURFACE_CHANGED, width, height, holder.getSurface()));
        }
    }

    /**
     * The flag is set under the lock on the UI thread: a draw in progress on the render thread
     * holds the lock, so this blocks until that draw's swap is done, and every later draw sees the
     * flag and skips until the window surface is actually released on the render thread.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        YMFLog.info(TAG, "[Render]surface destroyed");
        if (mReady.get()) {
            tryLockSurfaceDestoryLock();
            mSurfaceDestoryedState.set(true);
            tryUnlockSurfaceDestroyLock();
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SURFACE_DESTROYED, holder.getSurface()));
        }
        
    }

    /**
     * Order matters: the looper and handler must exist before mReady is set, and InitEGL must
     * finish before the constructor is woken; messages posted in between queue up and run once
     * Looper.loop() starts.
     */
    @Override
    public void run() {
        try {
            Looper.prepare();
            mHandler = new RenderHandler(this);
            mReady.set(true);
            InitEGL();
            YMFLog.info(this, "[Render]YCustomGLVideoView construct done GLThread");

            synchronized (mStartLock) {
                mStartLock.notifyAll();
            }

            Looper.loop();
            // Cleared after the loop exits, so public calls stop posting to a handler whose looper
            // has quit.
            mReady.set(false);

        }
        catch(Throwable t) {
            PlayerExceptionDataStat.getInstance().pushPlayerExceptionDataStat(mStreamId, PlayerExceptionDataStat.REDERN, PlayerExceptionDataStat.RenderExceptionID.INIT_ERROR, t.getMessage());
            YMFLog.error(this, "[Render]YCustomGLVideoView end looper throwable " + t.getMessage());
        }
        finally {
            YMFLog.info(this, "[Render]YCustomGLVideoView end GLThread");
            try {
                // Runs even when InitEGL threw part way, so DeInitEGL checks each object for null
                // before releasing it.
                DeInitEGL();
            }
            catch(Throwable t) {
                PlayerExceptionDataStat.getInstance().pushPlayerExceptionDataStat(mStreamId, PlayerExceptionDataStat.REDERN, PlayerExceptionDataStat.RenderExceptionID.DEINIT_ERROR, t.getMessage());
                YMFLog.error(this, "[Render]YCustomGLVideoView DeInitEGL throwable " + t.getMessage());
            }
            // Wakes release(), which may be waiting for teardown to finish.
            synchronized (mQuitLock) {
                mQuitLock.notifyAll();
            }
        }
    }

    /**
     * getHoldCount is per thread, so the lock is taken only when the current thread doesn't
     * already hold it; the hold count therefore stays at most 1, and the call blocks while the
     * other thread holds the lock.
     */
    private void tryLockSurfaceDestoryLock()
    {
        if (mSurfaceDestoryedLock.getHoldCount() == 0)
        {
            mSurfaceDestoryedLock.lock();
        }
    }

    /**
     * Drops every hold the current thread has, so the helper can be called again after an earlier
     * unlock without harm; RenderHandler calls it after every message so no exception path leaves
     * the lock held.
     */
    private void tryUnlockSurfaceDestroyLock()
    {
        try {
            while (mSurfaceDestoryedLock.getHoldCount() != 0) {
                mSurfaceDestoryedLock.unlock();
            }
        } catch (IllegalMonitorStateException e) {
            YMFLog.warn(TAG, "tryUnlockSurfaceDestroyLock more than once");
        }
    }

    /**
     * Appends the new entry, then checks only the oldest one: the batch is flushed when its pts
     * trails the new pts by at least kNotifyTimeGap, when it holds kNofifySizeGap entries, or
     * while no frame has been rendered yet. With pts rising by 40 per frame, entries 0..480 (13)
     * build up, and adding 520 gives a gap of 520 that flushes 14 entries.
     */
    private void onVideoRenderNotify(long userGroupId, long streamId, long pts, long renderTimeStamp, long decodeStamp)
    {
        if (mVideoRenderNotifys == null) {
            return;
        }

        mVideoRenderNotifys.add(new VideoRenderNotify(userGroupId, streamId, pts, renderTimeStamp, decodeStamp));
        for (Iterator<VideoRenderNotify> it = mVideoRenderNotifys.iterator(); it.hasNext();) {
            VideoRenderNotify first = it.next();
            if ((pts - first.mPts) >= kNotifyTimeGap || (mVideoRenderNotifys.size() >= kNofifySizeGap || !mFirstFrameRendered) ) {
                if (!mFirstFrameRendered) {
                    YMFLog.info(TAG, "first frame finish decode,onVideoRenderNotify");
                }
                YYVideoLibMgr.instance().onVideoRenderNotify(mVideoRenderNotifys);
                mVideoRenderNotifys.clear();
            }
            return;
        }
    }

    /**
     * Frame-driven path: draws with a zero frame time, then marks the frame as consumed in the
     * buffer even if handleVsync skipped drawing.
     */
    public void handleNewYUVFrameArrived() {
        handleVsync(0);
        if (mFrameBuffer != null) {
            mFrameBuffer.setFrameRendered();
        }
    }

    long vsyncT = 0;
    long vsyncCnt = 0;

    /**
     * Counts vsync ticks and logs the total once more than 6 seconds have passed since the last
     * log.
     */
    public void handleOnVsyncArrived(long frameTimeNanos) {
        vsyncCnt++;
        long now = System.currentTimeMillis();
        if (now - vsyncT > 6000) {
            vsyncT = now;
            YMFLog.debug(this, "[Render]YCustomGLVideoView vsync count in 6 seconds " + vsyncCnt);
            vsyncCnt = 0;
        }
        handleVsync(frameTimeNanos);
    }

    /**
     * hasFrame is read before getFrame; a non-null frame that hasn't changed means it was already
     * drawn, so nothing happens, while a null frame counts as a decode error.
     */
    private void handleVsync(long frameTimeNanos) {
        if (mStopRender) {
            YMFLog.error(this, "YCustomGLVideoViewHighEGL Render stopped ...");
            return;
        }
        boolean frameChanged = mFrameBuffer.hasFrame();
        ByteBuffer frame = mFrameBuffer.getFrame();
        int pts = mFrameBuffer.getCurFramePts();
        if (null != frame && frameChanged)
        {
            StateMonitor.NotifyPts(mStreamId, pts);

            ViewLiveStatManager.getInstace().reportFrameEvent(0);

            // Post-increment: the first frame logs at count 0 and leaves mVideoDataCnt at 1, which
            // is why the checks below for 1 mean "first frame".
            if ((mVideoDataCnt++%VIDEO_DATA_LOG) == 0) {
                YMFLog.info(this, "[Decoder]YCustomGLVideoView handleVsync frame count " + mVideoDataCnt);
            }

            if (!mFirstFrameRendered) {
                mFirstFrameTs = System.currentTimeMillis();
            }

            if (!mFrameBuffer.getMissRenderFlag()) {
                onVideoRenderNotify(mUserGroupId, mStreamId, pts, TimeUtil.getTickCountLong(), mFrameBuffer.getLastDecodeTimeStamp());
            } else {
                YMFLog.info(this, "[Decoder]YCustomGLVideoView getMissRenderFlag true pts : " + pts + " decode:" + mFrameBuffer.getLastDecodeTimeStamp() + "/" +TimeUtil.getTickCountLong());
            }

            // A change in visible width, height or stride rebuilds the crop matrix and the
            // viewport; the 64 placeholders ensure the first frame always takes this path.
            if (mImageWidth != mFrameBuffer.getPixWidth()
                    ||  mImageHeight != mFrameBuffer.getHeight()
                    ||	mImageStrideWidth != mFrameBuffer.getWidth()
                    ) {

                mImageWidth = mFrameBuffer.getPixWidth();
                mImageHeight = mFrameBuffer.getHeight();
                mImageStrideWidth = mFrameBuffer.getWidth();

                mSrcTransform = calcSrcTransform(mImageWidth, mImageHeight, mImageStrideWidth, mImageHeight);
                // The base matrix is copied before updateDisplayRegion, which may overwrite
                // mTransform with a rotated version.
                System.arraycopy(mSrcTransform, 0, mTransform, 0, 16);

                mVideoSizes.mVideoWidth = mImageWidth;
                mVideoSizes.mVideoHeight = mImageHeight;
                updateDisplayRegion();
                if (mVideoInfoCallback != null) {
                    mVideoInfoCallback.onUpdateVideoSizeChanged(mStreamId, mImageWidth, mImageHeight);
                }
            }

            if (mVideoDataCnt == 1) {
                ViewLiveStatManager.getInstace().notifyEventTime(2,
                        3, new ViewLiveStatManager.StatVideoHeaderInfo(mImageStrideWidth, mImageHeight));
            }

            // All three uploads share one buffer, and each call moves its position to that plane's
            // offset before the upload reads from it.
            loadDataToTexture(mYChannel, frame.position(mFrameBuffer.getOffsetY()), mFrameBuffer.getWidthY(), mFrameBuffer.getHeightY());
            loadDataToTexture(mUChannel, frame.position(mFrameBuffer.getOffsetU()), mFrameBuffer.getWidthUV(), mFrameBuffer.getHeightUV());
            loadDataToTexture(mVChannel, frame.position(mFrameBuffer.getOffsetV()), mFrameBuffer.getWidthUV(), mFrameBuffer.getHeightUV());

            mIsImageLoaded = true;
            drawCurrentFrame();

            ViewLiveStatManager.getInstace().reportFrameEvent(1);

            if (mVideoDataCnt == 1) {
                ViewLiveStatManager.getInstace().notifyEventTime(3,
                        3);
            }

            long currentTs = System.currentTimeMillis();
            // When the counter reports that a measuring window is complete, the coefficient is
            // computed, the counter is reset, and the result is sent with the interval length.
            if (mSmoothnessCounter.RenderOneFrame(mStreamId, currentTs)) {
                double coef = mSmoothnessCounter.ComputeCoefficientOfVariationAndReset();
                YYVideoLibMgr.instance().onCoefficientOfVariationOfRenderInterval(mUserGroupId, mStreamId
                                                        , mSmoothnessCounter.GetIntervalMilliTs() , coef);
            }

            mFrames++;

            if (!mFirstFrameRendered) {
                YMFLog.info(this, "[Decoder][fastVideo]YCustomGLVideoViewHighEGL handleVsync notify first frame out, cost = " + (currentTs - mFirstFrameTs));
                YYVideoLibMgr.instance().onFirstFrameRenderNotify(mUserGroupId, mStreamId, currentTs, (currentTs - mFirstFrameTs), mFrames);
                //first frame rendered
                StateMonitor.instance().NotifyFirstFrameRendered(mStreamId, TimeUtil.getTickCount());
                mFirstFrameRendered = true;
            }
            // report render frame rate once per second
            mRenderCnt++;
            // Reports frames per window of at least one second; for example 25 frames drawn over
            // 1000 ms are reported as 25, and then the count restarts.
            mCurTime = System.currentTimeMillis();
            if (mLastTime == 0) {
                mLastTime = mCurTime;
            }
            if (mCurTime - mLastTime >= 1000) {
                StateMonitor.instance().NotifyRenderFrameRate(mStreamId, mRenderCnt);
                mLastTime = mCurTime;
                mRenderCnt = 0;
            }

        } else if (frame == null) {
            ViewLiveStatManager.getInstace().reportDecError(0);
            if((mRenderFailCnt++%VIDEO_DATA_LOG) == 0) {
                YMFLog.info(this, "[Decoder]YCustomGLVideoView handleVsync failed, frameChanged:" + frameChanged + ", count " + mRenderFailCnt);
            }
        }
    }

    /**
     * Uploads one plane as a luminance texture; a texture id of 0 or less (unset or released) is
     * rejected. A plane with the same size as the last upload reuses storage through
     * glTexSubImage2D, while a new size reallocates.
     */
    private void loadDataToTexture(TexturePack texturePack, Buffer data, int width, int height)
    {
        if (data != null
             && texturePack.textureId > 0
             && width > 0
             && height  > 0 )
        {
            glBindTexture(GL_TEXTURE_2D, texturePack.textureId);

            if(texturePack.width==width
                    && texturePack.height==height){
                glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, width, height, GL_LUMINANCE, GL_UNSIGNED_BYTE, data);
            }else{
                // GL's default unpack alignment of 4 expects each row to start on a 4-byte
                // boundary, but a luminance row is exactly width bytes; for a width of 362, 362 &
                // 3 = 2, so alignment 1 is set and rows are read tightly.
                if ((width & 0x3) != 0) {
                    YMFLog.info(TAG, "glTexImage2D" + " width:" + width + " GL_UNPACK_ALIGNMENT: 1");
                    glPixelStorei(GL_UNPACK_ALIGNMENT, 1);

                } else {
                    glPixelStorei(GL_UNPACK_ALIGNMENT, 4);

                }
                glTexImage2D(GL_TEXTURE_2D, 0, GL_LUMINANCE, width, height, 0, GL_LUMINANCE, GL_UNSIGNED_BYTE, data);
                texturePack.height = height;
                texturePack.width = width;
            }
        } else {
            YMFLog.error(TAG, "loadDataToTexture invalid parameter");
        }
    }

    /**
     * Builds M = S * Rx(180) * T(0,-1): T and Rx map a texture y to 1-y (a vertical flip), and S
     * shrinks the range to the visible part. For example a 640-wide image in a 704 stride gives a
     * scale of 639/704 ≈ 0.908 in x, and a height of 360 gives 359/360 ≈ 0.997 in y.
     */
    private float[] calcSrcTransform(int imageWidth, int imageHeight, int frameWidth, int frameHeight) {
        float[]	mt = new float[] {
                1.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 1.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f
        };
        // Subtracting one makes the sampled range end one texel inside the visible area, so linear
        // filtering at the edge doesn't blend in padding texels.
        imageWidth -= 1;
        imageHeight -= 1;
        Matrix.scaleM(mt, 0, (float)imageWidth/frameWidth, (float)imageHeight/frameHeight, 1);
        Matrix.rotateM(mt, 0, 180.0f, 1.0f, 0.0f, 0.0f);
        Matrix.translateM(mt, 0, 0, -1.0f, 0);
        return mt;
    }

    /**
     * Holds mSurfaceDestoryedLock for the whole draw so surfaceDestroyed blocks until the swap is
     * done; it skips when there is no window surface, nothing has been loaded yet, or the surface
     * is flagged destroyed, but still records a render time.
     */
    private void drawCurrentFrame() {
        tryLockSurfaceDestoryLock();
    	long drawStartTime = System.currentTimeMillis();
        if (mVideoWindowSurface != null && mIsImageLoaded
                && !mSurfaceDestoryedState.get()) {
        	try {
        		if (mPlayNotify != null) {
            		mPlayNotify.DrawNotify();
            	}

                if (!mFirstFrameSeeFlag) {
                    YYVideoLibMgr.instance().onFirstFrameSeeNotify(mUserGroupId, mStreamId, (System.currentTimeMillis() - mFirstFrameTs));
                    mFirstFrameSeeFlag = true;
                }
                if (mVideoInfoCallback != null) {
                    mVideoInfoCallback.onUpdatePts(mStreamId, mFrameBuffer.getCurFramePts());
                }

                glClearColor(0f, 0, 0f, 1f);
                glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
                // The viewport is the fitted region from updateDisplayRegion, so areas outside it
                // keep the black clear color.
                glViewport(mVideoSizes.mViewX, mVideoSizes.mViewY, mVideoSizes.mViewWidth, mVideoSizes.mViewHeight);

                if (!mIsVrStream) {
                    mVideoScreen.drawFrame(mYChannel.textureId, mUChannel.textureId, mVChannel.textureId, mTransform);
                } else {
                    mVRLibrary.drawFrame(-1, mTransform, mYChannel.textureId, mUChannel.textureId, mVChannel.textureId);
                }
                mVideoWindowSurface.swapBuffers();
            }catch (Throwable t) {
                PlayerExceptionDataStat.getInstance().pushPlayerExceptionDataStat(mStreamId, PlayerExceptionDataStat.REDERN, PlayerExceptionDataStat.RenderExceptionID.RENDER_ERROR, t.getMessage());
                YMFLog.error(this, t.getMessage());
                tryUnlockSurfaceDestroyLock();
                handleSurfaceDestroyed(mSurfaceScaleInfo.surface);
            }
        }
        long renderTime = System.currentTimeMillis() - drawStartTime;
        VideoDataStatHelper.putRenderTime(renderTime);
        tryUnlockSurfaceDestroyLock();
    }

    /**
     * The offscreen surface must be current before the program and textures are created, because
     * those GL calls need a current context.
     */
    private void InitEGL(){
        //init egl
        mEglCore = new EglCore();
        mEnvSurface = mEglCore.createOffscreenSurface(320, 240);
        mEglCore.makeCurrent(mEnvSurface);

        //create screen handler
        mVideoScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_YUV));

        //vr stream init
        mVRLibrary = new VRLibrary(getContext().getApplicationContext());
        mVRLibrary.initLibrary(false);

        // Initial matrix: only the vertical flip with no crop, used until the first frame's size
        // is known.
        mSrcTransform = new float[] {
                1.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 1.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f
        };
        Matrix.rotateM(mSrcTransform, 0, 180.0f, 1.0f, 0.0f, 0.0f);
        Matrix.translateM(mSrcTransform, 0, 0, -1.0f, 0);

        mTransform = new float[16];
        System.arraycopy(mSrcTransform, 0, mTransform, 0, 16);

        // textures init
        mYChannel = new TexturePack();
        mYChannel.textureId = genTexture();
        mUChannel = new TexturePack();
        mUChannel.textureId = genTexture();
        mVChannel = new TexturePack();
        mVChannel.textureId = genTexture();

        //frame buffer
        callback = new YYRenderFrameBuffer.newYUVFrameArrivedCallBack() {
            @Override
            public void onNewYUVFrameArrive() {
               if (mReady.get()) {
                   mHandler.sendMessage(mHandler.obtainMessage(MSG_NEW_YUV_FRAME_ARRIVE));
               } else if (mFrameBuffer != null){
                    mFrameBuffer.setFrameRendered();
               }
            }
        };
        mFrameBuffer = new YYRenderFrameBuffer(true);
        mFrameBuffer.setYUVFrameArriveCallback(callback);

        mPlayNotify = new PlayNotify();
        mPlayNotify.Init();
        mVideoRenderNotifys.clear();
    }

    /**
     * Linear filtering with clamp-to-edge wrapping; no storage is allocated here, since
     * loadDataToTexture does that on the first upload.
     */
    private int genTexture() {
        int[] textures = new int[1];
        glGenTextures(1, textures, 0);
        glBindTexture(GL_TEXTURE_2D, textures[0]);

        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

        return textures[0];
    }

    /**
     * Resets the id to -1, which loadDataToTexture rejects, and the size to -1, so a reused pack
     * reallocates.
     */
    private void releaseTexture(TexturePack texturePack) {
        if (texturePack.textureId >= 0) {
            int[] textures = new int[1];
            textures[0] = texturePack.textureId;
            glDeleteTextures(1, textures, 0);
            texturePack.textureId  = -1;
            texturePack.width  = -1;
            texturePack.height = -1;
        }
    }

    /**
     * Runs on the render thread from run()'s finally block; vsync is unregistered first so no more
     * ticks are posted, GL objects are freed under the surface lock while a context is still
     * current, and the EGL core is released last.
     */
    private void DeInitEGL(){
        YMFLog.info(this, "[Render]YCustomGLVideoView DeInitEGL");
        VsyncRelay.getInstance().UnRegisterVsyncNotifier(this);
        tryLockSurfaceDestoryLock();
        if (mFrameBuffer != null) {
            mFrameBuffer.release();
        }
        if (mPlayNotify != null) {
            mPlayNotify.Release();
            mPlayNotify = null;
        }
        if (mSurfaceScaleInfo != null) {
            mSurfaceScaleInfo.videoView = null;
            mSurfaceScaleInfo.surface = null;
            // Nulled here, so init() must build a new SurfaceScaleInfo before the view is used
            // again.
            mSurfaceScaleInfo = null;
        }

        if (mYChannel != null) {
            releaseTexture(mYChannel);
        }
        if (mUChannel != null) {
            releaseTexture(mUChannel);
        }
        if (mVChannel != null) {
            releaseTexture(mVChannel);
        }

        if (mVideoScreen != null) {
            mVideoScreen.release(true);
            mVideoScreen = null;
        }
        if (mVRLibrary != null) {
            mVRLibrary.destroyLibrary();
        }
        if (mVideoWindowSurface != null) {
            mVideoWindowSurface.release();
            mVideoWindowSurface = null;
        }
        // Nothing is made current before the offscreen surface is released, so the context isn't
        // bound to a released surface.
        if (mEnvSurface != null) {
            mEglCore.makeNothingCurrent();
            mEglCore.releaseSurface(mEnvSurface);
            mEnvSurface = null;
        }
        tryUnlockSurfaceDestroyLock();
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
    }
    
    /**
     * Rotates when orientation is Force, or when it is Auto and exactly one of video and surface
     * is portrait. Example: a 1280x720 video on a 720x1280 surface with Auto and 90 degrees calls
     * CalcFitSize(720, 1280, 720, 1280), and the texture matrix becomes Src * T(0.5,0.5) * Rz(90)
     * * T(-0.5,-0.5), turning the image about its centre.
     */
    private void updateDisplayRegion()
    {
    	if(mSurfaceScaleInfo == null)
    	{
    		return;
    	}
    	VideoSizeUtils.Size si;
        if (mSurfaceScaleInfo.orientationType == OrientationType.Force
        		|| (mSurfaceScaleInfo.orientationType == OrientationType.Auto
        			&& ((mVideoSizes.mVideoWidth < mVideoSizes.mVideoHeight) != (mVideoSizes.mVideoSurfaceWidth < mVideoSizes.mVideoSurfaceHeight)))) {
        	
            // At 0 or 180 degrees the video keeps its aspect; at other angles its width and height
            // are swapped before fitting.
            if (mSurfaceScaleInfo.rotateAngle == 0 || mSurfaceScaleInfo.rotateAngle == 180) {
                si = VideoSizeUtils.CalcFitSize(mVideoSizes.mVideoWidth
                							, mVideoSizes.mVideoHeight
                							, mVideoSizes.mVideoSurfaceWidth
                							, mVideoSizes.mVideoSurfaceHeight
                							, mSurfaceScaleInfo.scaleMode);
            } else {
                si = VideoSizeUtils.CalcFitSize(mVideoSizes.mVideoHeight
                							, mVideoSizes.mVideoWidth
                							, mVideoSizes.mVideoSurfaceWidth
                							, mVideoSizes.mVideoSurfaceHeight
                							, mSurfaceScaleInfo.scaleMode);
            }

            // This overload writes mSrcTransform * T into mTransform, so the rotation always
            // starts again from the unrotated base instead of adding to a previous rotation.
            Matrix.translateM(mTransform, 0, mSrcTransform, 0, 0.5f, 0.5f, 0);
            Matrix.rotateM(mTransform,0, mSurfaceScaleInfo.rotateAngle, 0f, 0f, 1f);
            Matrix.translateM(mTransform, 0, -0.5f, -0.5f, 0);
        } else {
            si = VideoSizeUtils.CalcFitSize(mVideoSizes.mVideoWidth
            								, mVideoSizes.mVideoHeight
            								, mVideoSizes.mVideoSurfaceWidth
            								, mVideoSizes.mVideoSurfaceHeight
            								, mSurfaceScaleInfo.scaleMode);
            System.arraycopy(mSrcTransform, 0, mTransform, 0, 16);
        }

        mVideoSizes.mViewX = si.x;
    	mVideoSizes.mViewY = si.y;
    	mVideoSizes.mViewWidth = si.width;
    	mVideoSizes.mViewHeight = si.height;
        // Copied into mViewVideoInfo, which getVideoViewInfo hands out to callers.
        mViewVideoInfo.viewX = mVideoSizes.mViewX;
        mViewVideoInfo.viewY = mVideoSizes.mViewY;
        mViewVideoInfo.width = mVideoSizes.mViewWidth;
        mViewVideoInfo.height = mVideoSizes.mViewHeight;
    }
   

    private void handleSurfaceRedrawNeeded(Surface surface)
    {
    	drawCurrentFrame();
    }
    
    /**
     * Under the lock: an old window surface is released with the offscreen surface made current
     * first, and the new WindowSurface is made current for later draws. If creation throws,
     * mVideoWindowSurface stays null and draws skip, yet the destroyed flag is still cleared and
     * vsync is registered.
     */
    private void handleSurfaceCreated(Surface surface)
    {
        tryLockSurfaceDestoryLock();
        if (mVideoWindowSurface != null) {
            mEglCore.makeCurrent(mEnvSurface);
            mVideoWindowSurface.release();
            mVideoWindowSurface = null;
        }
        try {
            mSurfaceScaleInfo.surface = surface;

            mVideoWindowSurface = new WindowSurface(mEglCore, mSurfaceScaleInfo.surface, false);
            mVideoWindowSurface.makeCurrent();
        }catch (Throwable t){
            tryUnlockSurfaceDestroyLock();
            YMFLog.error(this, "[Render]YCustomGLVideoView handleSurfaceCreated throwable " + t.getMessage());
        }
        mSurfaceDestoryedState.set(false);
        tryUnlockSurfaceDestroyLock();
        mSmoothnessCounter.ResetToInitialState();
        VsyncRelay.getInstance().RegisterVsyncNotifier(this);
    }

    /**
     * Stores the new surface size, resizes the VR viewport, refits the display region and then
     * draws the current frame twice; the draws skip until a frame has been loaded.
     */
    private void handleSurfaceChanged(Surface surface, int width, int height)
    {
        mVideoSizes.mVideoSurfaceWidth = width;
        mVideoSizes.mVideoSurfaceHeight = height;
        if (mVRLibrary != null) {
            mVRLibrary.updateViewport(mVideoSizes.mVideoSurfaceWidth, mVideoSizes.mVideoSurfaceHeight);
        }
        updateDisplayRegion();

        for (int i = 0; i < 2; i++) {
            drawCurrentFrame();
        }
    }

    /**
     * Unregisters vsync before the teardown so no new ticks get posted; the offscreen surface is
     * made current before the window surface is released. It is also reached from drawCurrentFrame
     * after a draw failure.
     */
    private void handleSurfaceDestroyed(Surface surface)
    {
        VsyncRelay.getInstance().UnRegisterVsyncNotifier(this);
        tryLockSurfaceDestoryLock();

        if (mVideoWindowSurface != null) {
        	mEglCore.makeCurrent(mEnvSurface);
            mVideoWindowSurface.release();
            mVideoWindowSurface = null;
        }
    	if (mSurfaceScaleInfo != null) {
    		mSurfaceScaleInfo.videoView = null;
    		mSurfaceScaleInfo.surface = null;
    	}

        tryUnlockSurfaceDestroyLock();
        synchronized (mSurfaceDestroyLock) {
            mSurfaceDestroyLock.notifyAll();
        }
    }
    
    /**
     * Refits the region with the new mode, then redraws the last loaded frame.
     */
    private void handleSetScaleMode(ScaleMode scaleMode)
    {
    	mSurfaceScaleInfo.scaleMode = scaleMode;
    	updateDisplayRegion();
    	drawCurrentFrame();
    }
    
    /**
     * The pixels come from the frame buffer's current picture converted to RGB565, not from
     * reading back the GL surface; waiters are notified on success and failure alike.
     */
    private void handleGetScreenShot(ScreenShotInfo info)
    {
    	try {
            info.isSuccess = false;
            YYRenderFrameBuffer.RGB565ImageWithNoPadding img = new YYRenderFrameBuffer.RGB565ImageWithNoPadding();
            if (mFrameBuffer.GetCurrentPictureDataRGB565(img)){
                info.height = img.mHeight;
                info.width = img.mWidth;
                info.pixelBuffer = ByteBuffer.wrap(img.mData);
                info.isSuccess = true;
            }
    	}
    	catch (Throwable t) {
    		YMFLog.error(this, "[Render]YCustomGLVideoView handleGetScreenShot throwable " + t.getMessage());
    	}
    	synchronized (mScreenShotLock) {
        	mScreenShotLock.notifyAll();
        }
    }

    private void handleSetPlayListner(PlayListner playListner)
    {
        mPlayNotify.setPlayListner(playListner);
    }

    /**
     * The IDs are stored first because later frame and notify calls read them; mPlayNotify is
     * reset with EndPlay(false) before it gets the new IDs.
     */
    private void handleLinktoStream(long userGroupId, long streamId)
    {
        mUserGroupId = userGroupId;
        mStreamId = streamId;
        mFrameBuffer.linkToStream(userGroupId, streamId);
        mPlayNotify.EndPlay(false);
        mPlayNotify.setVideoIds(userGroupId, streamId);
    }

    /**
     * Clears the monitor's pts for the stream, detaches the frame buffer, then ends play
     * notification with EndPlay(true).
     */
    private void handleUnlinktoStream(long userGroupId, long streamId)
    {
        StateMonitor.NotifyClearPts(streamId);
        mFrameBuffer.unLinkFromStream(userGroupId, streamId);
        if (mPlayNotify != null) {
            mPlayNotify.EndPlay(true);
        }
    }

    private void handleSetOrientation(int rotateAngle, YSpVideoView.OrientationType orientationType)
    {
        mSurfaceScaleInfo.rotateAngle = rotateAngle;
        mSurfaceScaleInfo.orientationType = orientationType;
        
        updateDisplayRegion();
        
        drawCurrentFrame();
    }

    /**
     * Holds the view weakly so queued messages don't keep it from being collected; MSG_QUIT is
     * handled before the reference is read, so the looper can still quit after the view is gone,
     * and the remaining messages are removed.
     */
    private static class RenderHandler extends Handler {
        private WeakReference<YCustomGLVideoViewHighEGLExt> mWeakView;

        public RenderHandler(YCustomGLVideoViewHighEGLExt view) {
            mWeakView = new WeakReference<YCustomGLVideoViewHighEGLExt>(view);
        }

        @Override
        public void handleMessage(Message msg){
            int what = msg.what;
            if (MSG_QUIT == what) {
                Looper loop = Looper.myLooper();
                if (null != loop) {
                    loop.quit();
                    removeCallbacksAndMessages(null);
                }

                return;
            }

            YCustomGLVideoViewHighEGLExt customGLVideoView = mWeakView.get();
            if (customGLVideoView == null) {
                // If the view has been collected, the message is dropped.
                YMFLog.warn(TAG, "[Render]YCustomGLVideoView RenderHandler.handleMessage: hardDecodeWay is null");
                return;
            }

            try {
                switch(what)
                {
                    case MSG_SURFACE_REDRAWNEEDED:
                        customGLVideoView.handleSurfaceRedrawNeeded((Surface) msg.obj);
                        break;
                    case MSG_SURFACE_CREATED:
                        customGLVideoView.handleSurfaceCreated((Surface) msg.obj);
                        break;
                    case MSG_SURFACE_CHANGED:
                        customGLVideoView.handleSurfaceChanged((Surface) msg.obj, msg.arg1, msg.arg2);
                        break;
                    case MSG_SURFACE_DESTROYED:
                        customGLVideoView.handleSurfaceDestroyed((Surface) msg.obj);
                        break;
                    case MSG_SET_SCALEMODE:
                        customGLVideoView.handleSetScaleMode((ScaleMode) msg.obj);
                        break;
                    case MSG_GET_SCREENSHOT:
                        customGLVideoView.handleGetScreenShot((ScreenShotInfo) msg.obj);
                        break;
                    case MSG_SET_PLAYLISTENER:
                        customGLVideoView.handleSetPlayListner((PlayListner) msg.obj);
                        break;
                    case MSG_LINKTOSTREAM: {
                        StreamInfo si = (StreamInfo) msg.obj;
                        customGLVideoView.handleLinktoStream(si.userGroupId, si.streamId);
                        break;
                    }
                    case MSG_UNLINKTOSTREAM: {
                        StreamInfo si = (StreamInfo) msg.obj;
                        customGLVideoView.handleUnlinktoStream(si.userGroupId, si.streamId);
                        break;
                    }
                    case MSG_SET_ORIENTATION:
                        customGLVideoView.handleSetOrientation(msg.arg1, (OrientationType) msg.obj);
                        break;
                    case MSG_VSYNC_ARRIVED:
                        customGLVideoView.handleOnVsyncArrived((Long)msg.obj);
                        break;
                    case MSG_SETVIDEINFOCALLBACK:
                        customGLVideoView.handleSetVideoInfoCallback((IVideoInfoCallback)msg.obj);
                        break;
                    case MSG_NEW_YUV_FRAME_ARRIVE:
                        customGLVideoView.handleNewYUVFrameArrived();
                        break;
                    default:
                        break;
                }
            } catch(Exception e) {
                YMFLog.error(TAG, " handleMessage error:" + YMFLog.stackTraceOf(e));
            } finally {
                // Runs after every dispatched message, so an exception part way through a draw or
                // surface change cannot leave the render thread holding the surface lock.
                customGLVideoView.tryUnlockSurfaceDestroyLock();
            }
        }
    }

    /**
     * Posted so that mVideoInfoCallback is written only on the render thread, which is also where
     * handleVsync and drawCurrentFrame call it.
     */
    @Override
    public void setVideoInfoCallback(IVideoInfoCallback iVideoInfoCallback) {
        if (mReady.get()) {
            YMFLog.info(this, " setVideoInfoCallback ");
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SETVIDEINFOCALLBACK, iVideoInfoCallback));
        }
    }

    public void handleSetVideoInfoCallback(IVideoInfoCallback callback)
    {
        mVideoInfoCallback = callback;
        YMFLog.info(this, " handleSetVideoInfoCallback ");
    }

    /**
     * Pts gap threshold and batch-size threshold that trigger a flush in onVideoRenderNotify.
     */
    static final long kNotifyTimeGap = 500;
    static final int kNofifySizeGap = 15;

    /**
     * Viewport copy kept up to date by updateDisplayRegion.
     */
    private YspVideoViewInfo mViewVideoInfo = new YspVideoViewInfo();
    private int mViewPortX = 0;
    private int mViewPortY = 0;
    private int mViewPortW = 0;
    private int mViewPortH = 0;
    private int mClearCount = 0;

    /**
     * Returns the live shared object, not a copy, and only for the linked stream id; its fields
     * are rewritten on the render thread whenever the display region changes.
     */
    @Override
    public YspVideoViewInfo getVideoViewInfo(long streamid) {
        if ((streamid == mStreamId) && mViewVideoInfo != null) {
            return mViewVideoInfo;
        }
        return null;
    }
}
