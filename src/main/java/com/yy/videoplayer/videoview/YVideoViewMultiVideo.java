/*
 * Renders several video streams into separate rectangles of one SurfaceView by drawing bitmaps
 * onto a locked Canvas, with one native view handle per slot. A dedicated render thread runs its
 * own Looper. Surface callbacks, scale-mode changes, stream link and unlink requests, screenshots
 * and vsync ticks are posted to it as messages and handled there by RenderHandler. Each vsync that
 * passes the every-second filter copies each linked slot's pixel buffer into its bitmap and draws
 * it at that slot's position over an optional background. Per-slot arrays indexed by videoIndex
 * are shared between the render thread and callers of drawCanvas and linkToVideo; those updates
 * are guarded by this object's monitor. The constructors must fill the arrays before initThread
 * starts the thread, because run() calls init(), which reads them.
 */
package com.yy.videoplayer.videoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.yy.videoplayer.decoder.PlayNotify;
import com.yy.videoplayer.decoder.StateMonitor;
import com.yy.videoplayer.decoder.VideoConstant;
import com.yy.videoplayer.decoder.YYVideoLibMgr;
import com.yy.videoplayer.render.YYRenderFrameBuffer;
import com.yy.videoplayer.utils.TimeUtil;
import com.yy.videoplayer.utils.YMFLog;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class YVideoViewMultiVideo extends SurfaceView
        implements SurfaceHolder.Callback, Runnable,VsyncRelay.VsyncNotifier, YSpVideoView {

    public static final String TAG = "YVideoViewMultiVideo";

    /**
     * Message codes posted to RenderHandler; a code with no case in its switch falls into the
     * default branch and is ignored.
     */
    public static final int MSG_QUIT = 0;
    private static final int MSG_SURFACE_REDRAWNEEDED=1;
    private static final int MSG_SURFACE_CREATED = 2;
    private static final int MSG_SURFACE_CHANGED = 3;
    private static final int MSG_SURFACE_DESTROYED = 4;
    private static final int MSG_SET_SCALEMODE = 5;
    private static final int MSG_GET_SCREENSHOT= 6;
    private static final int MSG_SET_PLAYLISTENER = 7;
    private static final int MSG_LINKTOSTREAM = 8;
    private static final int MSG_UNLINKTOSTREAM = 9;
    private static final int MSG_SET_ORIENTATION = 10;
    private static final int MSG_VSYNC_ARRIVED = 11;
    private static final int MSG_LINKTOSTREAMEXT = 12;
    private static final int MSG_UNLINKTOSTREAMEXT = 13;


    /**
     * Payload for link and unlink messages, carrying the caller's arguments across to the render
     * thread.
     */
    private static class StreamInfo {
        public long userGroupId;
        public long streamId;
        public int videoIndex;
    }

    /**
     * Native view handle per slot, returned by CreateView; set to 0 when the library is not loaded
     * and during deInit.
     */
    private long context[];
    private int bgColor = 0;
    /**
     * Per-slot bitmap that handleVsync draws; createByteBuffer creates it and replaces it whenever
     * a slot is resized.
     */
    private Bitmap drawBmp[];
    /**
     * Per-slot direct pixel buffer returned by createByteBuffer; handleVsync copies it into the
     * matching bitmap on each draw.
     */
    private ByteBuffer bmpByteBuffer[];
    protected int picWidth = 0;
    protected int picHeight = 0;
    PlayNotify playNotify;
    VideoConstant.ScaleMode mScaleMode[];
    boolean mAutoOrientation = false;
    boolean mIsReleased = false;

    /**
     * Set to -1 by unlinkFromVideo so the vsync loop skips that slot; a slot never linked keeps
     * the array default 0, which getVideoScreenshotExt treats as having no stream.
     */
    private long mStreamId[];
    private long mGroupId[];
    /**
     * Per-slot render-rate bookkeeping: handleVsync counts frames in mRenderCnt and reports them
     * once mCurTime is at least 1000 ms past mLastTime.
     */
    private int mRenderCnt[];
    private long mCurTime[];
    private long mLastTime[];

    private IVideoInfoCallback mVideoInfoCallback = null;
    private int mViewWidth;
    private int mViewHeight;

    /**
     * Grid dimensions, set only by the grid constructor: mRowCnt divides the view width and
     * mColCnt divides the height; both stay 0 for the params constructor.
     */
    private int mRowCnt;
    private int mColCnt;
    private int mTotalVideoCnt;


    /**
     * render
     */
    private VideoPosition mDrawPosition[];
    /**
     * Set by drawCanvas when a slot receives new content and cleared after each draw of that slot;
     * handleVsync counts rendered frames only while it is set.
     */
    private boolean mFrameArrived[];
    /**
     * Width of the source rectangle used when drawing each slot, supplied through drawCanvas; it
     * can be smaller than the bitmap width.
     */
    private int picRealWidth[];
    private Object mLock[];

    private Thread mThread;
    private RenderHandler mHandler;
    private AtomicBoolean mReady = new AtomicBoolean(false);         // set once the render looper is running
    /**
     * Handshake monitors: mStartLock lets initThread wait for the looper, mQuitLock lets release
     * wait for teardown, and mScreenShotLock lets a caller wait for a screenshot reply.
     */
    private final Object mStartLock = new Object();
    private final Object mQuitLock = new Object();
    private final Object mScreenShotLock = new Object();

    /**
     * canvas
     */
    private Bitmap mBackgroundBitmap = null;
    /**
     * Holds the canvas between lockCanvas and unlockCanvasAndPost so deInit can still post a
     * canvas that is locked when the thread ends.
     */
    Canvas mDrawCanvas = null;
    private VideoPosition mBackgroundPosition;
    private Rect mBackgroundSrc;
    private Rect mBackgroundDst;

    /**
     * monitor
     */
    private boolean mFirstFrameSeeFlag[];
    /**
     * Time the slot's buffer was created; handleVsync subtracts it from the time of the first draw
     * to report how long the first frame took to become visible.
     */
    private long mFirstFrameArrivedTime[];
    private long mLastStatisticsTime[];
    /**
     * Render-loss statistics: newRenderFrameArrived counts a miss when mFrameRendered is still
     * false, and handleVsync sets it to true after each draw.
     */
    private AtomicInteger mMissRenderFrameCount[];
    private AtomicBoolean mFrameRendered[];


    /**
     * Body of the render thread. The handler and native views are created here, so every handled
     * message and native call happens on this thread. mReady turns true only after init finishes,
     * and turns false once the loop returns. The finally block tears everything down and wakes a
     * waiting release() even if init or the loop throws.
     */
    @Override
    public void run() {
        try {
            do {
                Looper.prepare();
                mHandler = new RenderHandler(this);
                init(null, true);
                mReady.set(true);
                YMFLog.info(this, "[Render]YVideoViewMultiVideo construct done ");
                // Notifies initThread, which waits on this monitor for up to 100 ms.
                synchronized (mStartLock) {
                    mStartLock.notifyAll();
                }
                // Blocks here, handling messages, until MSG_QUIT makes RenderHandler quit the
                // looper.
                Looper.loop();
                mReady.set(false);
            } while (false);
        } catch (Throwable t) {
            YMFLog.error(this, "[Render]YVideoViewMultiVideo end looper throwable " + t.getMessage());
        } finally {
            YMFLog.info(this, "[Render]YVideoViewMultiVideo end ");
            try {
                // deInit runs on this thread after the loop has ended, so no message handler can
                // run while native views and bitmaps are being released.
                deInit();
            } catch (Throwable t) {
                YMFLog.error(this, "[Render]YVideoViewMultiVideo throwable " + t.getMessage());
            }

            synchronized (mQuitLock) {
                mQuitLock.notifyAll();
            }
        }
    }

    /**
     * Returns true as soon as any slot has its arrived flag set; with zero slots it returns false.
     */
    boolean checkFrameArrived() {
        for (int i = 0; i < mTotalVideoCnt; i++) {
            if (mFrameArrived[i] == true)
                return true;
        }

        return false;
    }


    /**
     * Vsync counters; they are touched only on the render thread, inside handleOnVsyncArrived.
     */
    long vsyncT = 0;
    long vsyncCnt = 0;
    long vsyncIndex=0;
    /**
     * Runs on the render thread for each MSG_VSYNC_ARRIVED. Only every second tick draws, so a 60
     * Hz vsync yields about 30 draws per second. Each draw paints the background first and then
     * every slot whose stream id is not -1, in index order, so later slots paint over earlier ones
     * where they overlap.
     */
    public void handleOnVsyncArrived(long nanoTime) {

        vsyncCnt++;

        long now = System.currentTimeMillis();
        // Logs the tick count roughly every 6 s; at 60 Hz the logged count is about 360.
        if (now - vsyncT > 6000) {
            vsyncT = now;
            YMFLog.debug(this, "[Render]YVideoViewMultiVideo vsync count in 6 seconds " + vsyncCnt);
            vsyncCnt = 0;
        }
        vsyncIndex++;
        // draw on every second vsync only
        if ((vsyncIndex % 2) == 0) {
            // lockCanvas returns null when the surface is not valid. In that case the background
            // is skipped, handleVsync logs and returns for each slot, and the arrived flags are
            // still cleared.
            mDrawCanvas = getHolder().lockCanvas();
            if (mDrawCanvas != null && mBackgroundBitmap != null)
                mDrawCanvas.drawBitmap(mBackgroundBitmap, mBackgroundSrc, mBackgroundDst, null);

            for (int i = 0 ; i < mTotalVideoCnt; i++) {
                // Taken per slot so that drawCanvas and linkToVideo on other threads cannot change
                // this slot's position or ids halfway through its draw.
                synchronized (this) {
                    if (mStreamId[i] != -1) {
                        handleVsync(i, mDrawCanvas);
                        // Cleared after the draw so the next tick counts a frame only if
                        // drawCanvas has marked the slot again.
                        mFrameArrived[i] = false;
                    }
                }
            }

            // Posting the canvas shows everything drawn on this tick at once; mDrawCanvas is
            // nulled so deInit does not post it a second time.
            if (mDrawCanvas != null) {
                getHolder().unlockCanvasAndPost(mDrawCanvas);
                mDrawCanvas = null;
            }
        }
    }

    /**
     * Splits the view into an evenly sized grid, filling slots row by row. For example, with a
     * 1080x720 view, mRowCnt 2 and mColCnt 2, each cell is 540x360 and slots 0 to 3 start at
     * (0,0), (540,0), (0,360) and (540,360). Integer division drops leftover pixels. mRowCnt and
     * mColCnt must be nonzero or the divisions throw, and mDrawPosition needs mRowCnt*mColCnt
     * entries.
     */
    public void updateVideoPosition() {
        int width_offset = mViewWidth / mRowCnt;
        int height_offset = mViewHeight / mColCnt;
        int x = 0;
        int y = 0;
        int width = width_offset;
        int height = height_offset;
        int videoIndex = 0;

        YMFLog.info(YVideoViewMultiVideo.TAG, "updateVideoPosition mViewWidth " + mViewWidth + " mViewHeight " + mViewHeight + " x " + x + " y " + y + " width " + width + " height " + height);

        for (int i = 0 ; i < mColCnt ; i++) {
            for (int j = 0; j < mRowCnt ; j++){
                mDrawPosition[videoIndex].mIndex = videoIndex;
                mDrawPosition[videoIndex].mX = x;
                mDrawPosition[videoIndex].mY = y;
                mDrawPosition[videoIndex].mWidth = width;
                mDrawPosition[videoIndex].mHeight = height;
                YMFLog.info(YVideoViewMultiVideo.TAG, "updateVideoPosition videoIndex " + videoIndex + " x " + mDrawPosition[videoIndex].mX + " y " + mDrawPosition[videoIndex].mY + " w " + mDrawPosition[videoIndex].mWidth + " h " + mDrawPosition[videoIndex].mHeight);
                videoIndex++;
                x += width_offset;
            }

            x = 0;
            y += height_offset;
        }
    }

    /**
     * Empty body; this view does nothing here.
     */
    @Override
    public void stopRender() {

    }


    /**
     * Explicit layout form: each slot's rectangle and the background rectangle are copied from
     * params, and the grid counts stay 0, so handleSurfaceChanged never replaces these positions
     * with a grid. params.mDrawPosition must have at least mTotalVideoCnt entries.
     */
    public YVideoViewMultiVideo(Context ctx, YMultiVideoViewParams params) {
        super(ctx.getApplicationContext());
        mTotalVideoCnt = params.mTotalVideoCnt;

        mDrawPosition = new VideoPosition[mTotalVideoCnt];
        bmpByteBuffer = new ByteBuffer[mTotalVideoCnt];
        drawBmp = new Bitmap[mTotalVideoCnt];

        context = new long[mTotalVideoCnt];
        mStreamId = new long[mTotalVideoCnt];
        mGroupId = new long[mTotalVideoCnt];
        mRenderCnt = new int[mTotalVideoCnt];
        picRealWidth = new int[mTotalVideoCnt];
        mFrameArrived = new boolean[mTotalVideoCnt];
        // getWidth and getHeight are 0 before the view is laid out; the real size arrives later
        // through handleSurfaceChanged.
        mViewWidth = this.getWidth();
        mViewHeight = this.getHeight();
        mCurTime = new long[mTotalVideoCnt];
        mLastTime = new long[mTotalVideoCnt];

        mFirstFrameSeeFlag = new boolean[mTotalVideoCnt];
        mFirstFrameArrivedTime = new long[mTotalVideoCnt];

        mLastStatisticsTime = new long[mTotalVideoCnt];
        mMissRenderFrameCount = new AtomicInteger[mTotalVideoCnt];
        mFrameRendered = new AtomicBoolean[mTotalVideoCnt];
        mScaleMode = new VideoConstant.ScaleMode[mTotalVideoCnt];

        for (int i = 0; i < mTotalVideoCnt; i++) {
            mDrawPosition[i] = new VideoPosition();
            YMultiVideoViewParams.clonePosition(params.mDrawPosition[i], mDrawPosition[i]);
            mCurTime[i] = 0;
            mLastTime[i] = 0;
            mScaleMode[i] = VideoConstant.ScaleMode.AspectFit;

            mFirstFrameSeeFlag[i] = false;
            mFirstFrameArrivedTime[i] = 0;

            mLastStatisticsTime[i] = 0;
            mMissRenderFrameCount[i] = new AtomicInteger(0);
            mFrameRendered[i] = new AtomicBoolean(false);
        }

        mBackgroundBitmap = params.background;
        if (null != params.background) {
            // The source rectangle covers the whole background bitmap. Without a background it
            // stays null, and drawing is skipped because mBackgroundBitmap is also null.
            mBackgroundSrc = new Rect(0, 0, mBackgroundBitmap.getWidth(), mBackgroundBitmap.getHeight());
        }

        mBackgroundPosition = new VideoPosition();
        YMultiVideoViewParams.clonePosition(params.backgroudPosition, mBackgroundPosition);

        // Rect takes right and bottom edges, so the width and height are added to the origin; for
        // example, a position of (10,20) with size 100x50 gives Rect(10,20,110,70).
        mBackgroundDst = new Rect(mBackgroundPosition.mX, mBackgroundPosition.mY, mBackgroundPosition.mWidth + mBackgroundPosition.mX, mBackgroundPosition.mHeight + mBackgroundPosition.mY);
        YMFLog.info(TAG, "YVideoViewMultiVideo : mBackgroundSrc " + mBackgroundSrc + "-> mBackgroundDst " + mBackgroundDst.toString());

        StateMonitor.NotifyMultiVideoOriginPosition(mDrawPosition, mBackgroundPosition);

        // Called last because run() on the new thread calls init(), which reads the arrays
        // allocated above.
        initThread();
    }

    /**
     * Grid form: rowCnt * colCnt slots, with cell sizes taken from updateVideoPosition.
     */
    public YVideoViewMultiVideo(Context ctx, int rowCnt, int colCnt, Bitmap bitmap) {
        super(ctx.getApplicationContext());

        mRowCnt = rowCnt;
        mColCnt = colCnt;
        // One slot per grid cell, for example 2 x 3 gives 6 slots indexed 0 to 5.
        mTotalVideoCnt = mRowCnt * mColCnt;
        mCurTime = new long[mTotalVideoCnt];
        mLastTime = new long[mTotalVideoCnt];
        mDrawPosition = new VideoPosition[mTotalVideoCnt];
        mScaleMode = new VideoConstant.ScaleMode[mTotalVideoCnt];

        mFirstFrameSeeFlag = new boolean[mTotalVideoCnt];
        mFirstFrameArrivedTime = new long[mTotalVideoCnt];
        mLastStatisticsTime = new long[mTotalVideoCnt];
        mMissRenderFrameCount = new AtomicInteger[mTotalVideoCnt];
        mFrameRendered = new AtomicBoolean[mTotalVideoCnt];

        for (int i = 0; i < mTotalVideoCnt; i++) {
            mDrawPosition[i] = new VideoPosition();
            mCurTime[i] = 0;
            mLastTime[i] = 0;
            mScaleMode[i] = VideoConstant.ScaleMode.AspectFit;

            mFirstFrameSeeFlag[i] = false;
            mFirstFrameArrivedTime[i] = 0;
            mMissRenderFrameCount[i] = new AtomicInteger(0);
            mFrameRendered[i] = new AtomicBoolean(false);
        }

        bmpByteBuffer = new ByteBuffer[mTotalVideoCnt];
        drawBmp = new Bitmap[mTotalVideoCnt];
        context = new long[mTotalVideoCnt];
        mStreamId = new long[mTotalVideoCnt];
        mGroupId = new long[mTotalVideoCnt];
        mRenderCnt = new int[mTotalVideoCnt];
        picRealWidth = new int[mTotalVideoCnt];
        mFrameArrived = new boolean[mTotalVideoCnt];
        mViewWidth = this.getWidth();
        mViewHeight = this.getHeight();

        // Runs while the view size is still 0, so every cell is 0x0 until handleSurfaceChanged
        // recomputes the grid.
        updateVideoPosition();

        // In grid form mBackgroundSrc stays null, so Canvas draws the whole bitmap, and
        // mBackgroundDst is assigned to the full surface in handleSurfaceChanged.
        mBackgroundBitmap = bitmap;
        initThread();
    }

    /**
     * Leaves mTotalVideoCnt at 0 and the per-slot arrays null, so init creates no native views and
     * the per-slot loops do nothing.
     */
    public YVideoViewMultiVideo(Context context, AttributeSet attrs) {
        super(context.getApplicationContext(), attrs);
        initThread();
    }

    public YVideoViewMultiVideo(Context context, boolean bGLES2) {
        super(context.getApplicationContext());
        initThread();
    }

    /**
     * Starts the render thread and waits up to 100 ms for run() to signal readiness. The monitor
     * is taken before start(), so the thread's notifyAll cannot happen before wait() releases the
     * lock. If setup takes longer, this returns anyway; mReady stays false and the message-posting
     * methods that check it drop their requests until it turns true.
     */
    private void initThread() {
        mThread = new Thread(this);
        mThread.setName("YVideoViewMultiVideo");
        synchronized (mStartLock) {
            try {
                mThread.start();
                mStartLock.wait(100);
            } catch (Throwable t) {
                YMFLog.error(this, t.getMessage());
            }
        }
    }

    /**
     * Runs on the render thread from run(). If the native library is missing, the handles are
     * zeroed and it returns before registering surface callbacks or vsync, so no drawing is ever
     * triggered. Otherwise it creates one native view per slot, sized from that slot's position,
     * sets up PlayNotify and subscribes to vsync.
     */
    private void init(Context ctx, boolean useCanvas) {
        if (false == YYVideoLibMgr.instance().isLibraryLoaded()) {
            YMFLog.error(this, "[call] LoadLibarary failed, YVideoViewMultiVideo.init .");
            if (context != null) {
                for (int i = 0; i < mTotalVideoCnt; i++) {
                    context[i] = 0;
                }
            }
            return;
        }
        this.getHolder().addCallback(this);
        setFocusable(true);

        for (int i = 0; i < mTotalVideoCnt; i++) {
            // These null checks cover the constructors that never allocate the per-slot arrays.
            if (mDrawPosition != null && mDrawPosition[i] != null && context != null) {
                context[i] = CreateView(mDrawPosition[i].mWidth, mDrawPosition[i].mHeight, i, useCanvas);
            }
        }

        try {
            playNotify = new PlayNotify();
            playNotify.Init();
            mIsReleased = false;
        } catch (Exception e) {
            YMFLog.error(this, "[call] failed to init notifier");
        }


        if (context != null) {
            for (int i = 0; i < mTotalVideoCnt; i++) {
                YMFLog.info(this, "[call] YVideoViewMultiVideo.init context: %d", context[i]);
            }
        }

        // Registered last, so vsync can only reach this view after the native views and PlayNotify
        // exist.
        VsyncRelay.getInstance().RegisterVsyncNotifier(this);
    }

    /**
     * Called by VsyncRelay and forwarded to the render thread with the timestamp boxed in the
     * message. Ticks that arrive before mReady turns true are dropped.
     */
    @Override
    public void OnVsyncArrived(long timeNanos) {
        if (mReady.get()) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_VSYNC_ARRIVED, timeNanos));
        }
    }

    @Override
    public ViewType getViewType() {
        return ViewType.SFView;
    }

    /**
     * Targets slot 0 only and returns true whether or not the message was posted; the result from
     * the native side is not passed back.
     */
    @Override
    public boolean setScaleMode(VideoConstant.ScaleMode scaleMode) {
        if (mReady.get()) {
            ScaleModeInfo scaleModeInfo = new ScaleModeInfo(scaleMode, 0);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_SCALEMODE, scaleModeInfo));
        }
        return true;
    }

    /**
     * The index is not range-checked here; handleSetScaleModeEx indexes the arrays with it on the
     * render thread.
     */
    @Override
    public boolean setScaleModeEx(int videoIndex, VideoConstant.ScaleMode scaleMode) {
        if (mReady.get()) {
            ScaleModeInfo scaleModeInfo = new ScaleModeInfo(scaleMode, videoIndex);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_SCALEMODE, scaleModeInfo));
        }
        return true;
    }

    /**
     * Stores the enum first, then maps it to the native code constants defined at the end of the
     * class. A mode outside the three handled ones is still stored but returns false without any
     * native call.
     */
    public boolean handleSetScaleModeEx(int videoIndex, VideoConstant.ScaleMode scaleMode) {

        mScaleMode[videoIndex] = scaleMode;
        YMFLog.info(TAG, "handleSetScaleModeEx mScaleMode[ " + videoIndex + "] scaleMode: " + scaleMode);

        if (scaleMode == VideoConstant.ScaleMode.AspectFit)
            return SetScaleMode(context[videoIndex], kScaleModeAspectFit);
        else if (scaleMode == VideoConstant.ScaleMode.ClipToBounds)
            return SetScaleMode(context[videoIndex], kScaleModeClipToBounds);
        else if (scaleMode == VideoConstant.ScaleMode.FillParent)
            return SetScaleMode(context[videoIndex], kScaleModeFillParent);
        return false;
    }

    /**
     * Reports slot 0's mode; setScaleMode(int) changes native modes without updating this array.
     */
    @Override
    public VideoConstant.ScaleMode getScaleMode() {
        return mScaleMode[0];
    }

    @Override
    public VideoConstant.ScaleMode getScaleModeEx(int videoIndex) {
        return mScaleMode[videoIndex];
    }

    /**
     * Dropped when the render thread is not ready; the listener is attached later on the render
     * thread.
     */
    @Override
    public void setPlayListner(PlayNotify.PlayListner pl) {
        if (mReady.get()) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_PLAYLISTENER, pl));
        }
    }

    public void handleSetPlayListner(PlayNotify.PlayListner pl) {
        playNotify.setPlayListner(pl);
    }

    /**
     * Links slot 0.
     */
    @Override
    public void linkToStream(long userGroupId, long streamId) {
        linkToStreamExt(userGroupId, streamId, 0);
    }

    /**
     * Only the upper bound of videoIndex is checked. The message is posted without testing mReady,
     * so it depends on run() having already assigned mHandler.
     */
    @Override
    public void linkToStreamExt(long userGroupId, long streamId, int videoIndex) {


        if (videoIndex >= mTotalVideoCnt) {
            YMFLog.error(TAG, "video Index error : " + videoIndex);
            return;
        }

        YMFLog.info(TAG, " linkToStreamExt streamID " + streamId + " videoIndex " + videoIndex);

        StreamInfo si = new StreamInfo();
        si.userGroupId = userGroupId;
        si.streamId = streamId;
        si.videoIndex = videoIndex;
        mHandler.sendMessage(mHandler.obtainMessage(MSG_LINKTOSTREAMEXT, si));
    }

    /**
     * Runs on the render thread from MSG_LINKTOSTREAMEXT.
     */
    public void handleLinktoStreamExt(long userGroupId, long streamId, int videoIndex) {
        linkToVideo(userGroupId, streamId, videoIndex);
    }

    @Override
    public void unLinkFromStream(long userGroupId, long streamId) {
        unLinkFromStreamExt(userGroupId, streamId, 0);
    }

    /**
     * Empty body; this overload unlinks nothing.
     */
    @Override
    public void unLinkFromStream() {

    }

    @Override
    public void unLinkFromStreamExt(long userGroupId, long streamId, int videoIndex) {
        if (videoIndex >= mTotalVideoCnt) {
            YMFLog.error(TAG, "video Index error : " + videoIndex);
            return;
        }

        YMFLog.info(TAG, " unLinkFromStreamExt streamID " + streamId + " videoIndex " + videoIndex);

        StreamInfo si = new StreamInfo();
        si.userGroupId = userGroupId;
        si.streamId = streamId;
        si.videoIndex = videoIndex;
        mHandler.sendMessage(mHandler.obtainMessage(MSG_UNLINKTOSTREAMEXT, si));
    }

    /**
     * Runs on the render thread from MSG_UNLINKTOSTREAMEXT.
     */
    public void handleUnlinkFromStreamExt(long userGroupId, long streamId, int videoIndex) {
        unlinkFromVideo(userGroupId, streamId, videoIndex);
    }

    /**
     * deInit clears mThread when the render thread ends, so calling this afterwards starts a new
     * render thread; while a thread exists it does nothing.
     */
    @Override
    public void init() {
        if (mThread == null) {
            initThread();
        }
    }

    /**
     * Removes the surface callback first so no new surface messages are queued, then asks the
     * looper to quit and waits up to 500 ms for run()'s finally block to notify. The message is
     * sent while mQuitLock is held, so that notify cannot arrive before wait() begins. If the
     * thread is not ready, nothing is posted.
     */
    @Override
    public void release() {
        getHolder().removeCallback(this);
        if (mReady.get()) {
            synchronized (mQuitLock) {
                try {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_QUIT));
                    mQuitLock.wait(500);
                    YMFLog.info(this, "[Render]YVideoViewMultiVideo Quit");
                } catch (Throwable t) {
                    YMFLog.error(this, "[Render]YVideoViewMultiVideo Quit throwable " + t.getMessage());
                }
            }
        }
    }

    /**
     * Called from run()'s finally block on the render thread after the looper has stopped. It
     * releases PlayNotify, recycles bitmaps, releases native views, unsubscribes from vsync and
     * posts any canvas still locked. It then nulls the per-slot buffers and handles, so later
     * accessors must check them for null.
     */
    public void deInit() {
        if (false == YYVideoLibMgr.instance().isLibraryLoaded()) {
            YMFLog.error(this, "[call] LoadLibarary failed, YVideoViewMultiVideo.deInit");
            if (context != null) {
                for (int i = 0; i < mTotalVideoCnt; i++) {
                    context[i] = 0;
                }
            }
            return;
        }

        if (context != null) {
            for (int i = 0; i < mTotalVideoCnt; i++) {
                YMFLog.info(this, "[call] YVideoViewMultiVideo.release context: %d", context[i]);
            }
        }

        try {
            // Set before Release is called so isReleased reports true even if Release throws.
            mIsReleased = true;
            if (playNotify != null) {
                playNotify.Release();
                playNotify = null;
            }
        } catch (Exception e) {
            if (e != null) {
                YMFLog.error(this, e.getMessage());
            }
        }

        try {
            getHolder().removeCallback(this);

            // Native views are released before the handle array is nulled, so each non-zero handle
            // is passed to ReleaseView exactly once here.
            for (int i = 0; i < mTotalVideoCnt; i++) {
                if (drawBmp != null && drawBmp[i] != null) {
                    drawBmp[i].recycle();
                    drawBmp[i] = null;
                }

                if (bmpByteBuffer != null) {
                    bmpByteBuffer[i] = null;
                }

                if (context != null) {
                    ReleaseView(context[i]);
                    context[i] = 0;
                }
            }

            drawBmp = null;
            bmpByteBuffer = null;
            context = null;
        } finally {
            // In finally so the vsync subscription is removed and the canvas is posted even if
            // releasing a bitmap or a native view throws.
            VsyncRelay.getInstance().UnRegisterVsyncNotifier(this);
            if (mDrawCanvas != null) {
                getHolder().unlockCanvasAndPost(mDrawCanvas);
                mDrawCanvas = null;
            }
            mThread = null;
        }
    }

    /**
     * The lifecycle, orientation, parent-size and VR hooks that follow have empty bodies;
     * setOrientation does not change mAutoOrientation.
     */
    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void setOrientation(OrientationType orientationType, int rotateAngle, boolean isAutoOrientation) {

    }

    @Override
    public void onParentSizeChanged(int viewWidth, int viewHeight) {

    }

    @Override
    public boolean isReleased() {
        return mIsReleased;
    }

    /**
     * Always returns null; this view draws through a Canvas and exposes no frame buffer.
     */
    @Override
    public YYRenderFrameBuffer getRenderFrameBuffer() {
        return null;
    }

    @Override
    public void setVrStream(boolean isVr) {

    }

    /**
     * Handle of slot 0.
     */
    public long getViewContext() {
        return context[0];
    }

    /**
     * Unlike the enum form, this calls the native side directly on the caller's thread, applies
     * the mode to every slot and leaves mScaleMode unchanged; the values are the kScaleMode
     * constants.
     */
    public boolean setScaleMode(int scaleMode) {
        if (false == YYVideoLibMgr.instance().isLibraryLoaded()) {
            YMFLog.error(this, "[call] LoadLibarary failed, YVideoViewMultiVideo.setScaleMode, mode %d", scaleMode);
            return false;
        }

        YMFLog.info(this, "[call] YVideoViewMultiVideo.setScaleMode, mode %d", scaleMode);

        for (int i = 0; i < mTotalVideoCnt; i++) {
            SetScaleMode(context[i], scaleMode);
        }
        return true;
    }

    /**
     * Applies the same rotation code, one of the kRotateAngle constants, to every slot's native
     * view on the caller's thread.
     */
    public boolean setRotateAngle(int rotateAngle) {
        if (false == YYVideoLibMgr.instance().isLibraryLoaded()) {
            YMFLog.error(this, "[call] LoadLibarary failed, YVideoViewMultiVideo.setRotateAngle, rotateAngle %d", rotateAngle);
            return false;
        }

        YMFLog.info(this, "[call] YVideoViewMultiVideo.setRotateAngle, rotateAngle %d", rotateAngle);

        for (int i = 0; i < mTotalVideoCnt; i++) {
            SetRotageAngle(context[i], rotateAngle);
        }
        return true;
    }

    /**
     * Splits the ARGB int into red, green and blue and drops alpha. For example, 0xFF336699 gives
     * r 0x33, g 0x66 and b 0x99; the cast to byte keeps the bits, so 0x99 is passed as -103.
     */
    public boolean setClearColor(int color) {
        if (false == YYVideoLibMgr.instance().isLibraryLoaded()) {
            YMFLog.error(this, "[call] LoadLibarary failed, YVideoViewMultiVideo.setClearColor, color %d", color);
            return false;
        }

        YMFLog.error(this, "[call] YVideoViewMultiVideo setClearColor, color %d", color);
        bgColor = color;

        for (int i = 0; i < mTotalVideoCnt; i++) {
            SetClearColor(context[i], (byte) Color.red(color), (byte) Color.green(color), (byte) Color.blue(color));
        }
        return true;
    }

    /**
     * Held under this object's monitor so the vsync loop never sees a slot half-updated. The ids
     * are stored before the native link, so the slot counts as linked for drawing even when
     * LinkToVideoStream fails. The method returns true only for a native result of 0.
     */
    public boolean linkToVideo(long userGroupId, long streamId, int videoIndex) {
        synchronized (this) {
            if (false == YYVideoLibMgr.instance().isLibraryLoaded()) {
                YMFLog.error(this, "[call] LoadLibarary failed, YVideoViewMultiVideo.linkToVideo groupId %d %d, streamId %d %d, context %d",
                        userGroupId >> 32, userGroupId & 0xFFFFFFFF, streamId >> 32, streamId & 0xFFFFFFFF, context[videoIndex]);
                return false;
            }

            mGroupId[videoIndex] = userGroupId;
            mStreamId[videoIndex] = streamId;

            int res = LinkToVideoStream(context[videoIndex], userGroupId, streamId);
            YMFLog.info(this, "[call] YVideoViewMultiVideo.linkFromVideo groupId %d %d, streamId %d %d, res %d, context %d",
                    userGroupId >> 32, userGroupId & 0xFFFFFFFF, streamId >> 32, streamId & 0xFFFFFFFF, res, context[videoIndex]);

            // Ends the previous play state before attaching the new ids to the notifier.
            playNotify.EndPlay(false);
            playNotify.setVideoIds(userGroupId, streamId);

            StateMonitor.instance().NotifyAddView(streamId, videoIndex, VideoConstant.ViewType.NO_GL_VIDEO_VIEW_MULTIVIDEO, TAG);
            return res == 0;
        }
    }

    /**
     * Notifies StateMonitor before unlinking, then marks the slot with -1 so the vsync loop stops
     * drawing it. The ids are reset even when the native unlink fails, and the method returns true
     * only for a native result of 0.
     */
    public boolean unlinkFromVideo(long userGroupId, long streamId, int videoIndex) {
        if (false == YYVideoLibMgr.instance().isLibraryLoaded()) {
            YMFLog.error(this, "[call] LoadLibarary failed, YVideoViewMultiVideo.unlinkFromVideo groupId %d %d, streamId %d %d, context %d",
                    userGroupId >> 32, userGroupId & 0xFFFFFFFF, streamId >> 32, streamId & 0xFFFFFFFF, context[videoIndex]);
            return false;
        }

        StateMonitor.instance().NotifyRemoveView(streamId);
        int res = UnlinkFromVideoStream(context[videoIndex], userGroupId, streamId);
        mGroupId[videoIndex] = -1;
        mStreamId[videoIndex] = -1;

        if (playNotify != null) {
            playNotify.EndPlay(true);
        }

        YMFLog.info(this, "[call] YVideoViewMultiVideo.unlinkFromVideo groupId %d %d, streamId %d %d, res %d context %d",
                userGroupId >> 32, userGroupId & 0xFFFFFFFF, streamId >> 32, streamId & 0xFFFFFFFF, res, context[videoIndex]);
        return res == 0;
    }

    /**
     * Asks the native view directly, on the caller's thread, whether it is linked to this group
     * and stream.
     */
    public boolean isLinkToVideo(long userGroupId, long streamId, int videoIndex) {
        if (false == YYVideoLibMgr.instance().isLibraryLoaded()) {
            YMFLog.error(this, "[call] LoadLibarary failed, YVideoViewMultiVideo.IsLinkToVideoStream");
            return false;
        }
        return IsLinkToVideoStream(context[videoIndex], userGroupId, streamId);
    }

    /**
     * SurfaceHolder callbacks arrive on the UI thread; the surface is passed to the render thread
     * and dropped if it is not ready.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        YMFLog.info(TAG, "[Render]surface created");
        if (mReady.get()) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SURFACE_CREATED, holder.getSurface()));
        }
    }

    /**
     * Gives the surface to every native view before marking any of them created, so each view
     * already has a surface when its state changes.
     */
    public void handleSurfaceCreated(Surface surface) {
        if (false == YYVideoLibMgr.instance().isLibraryLoaded()) {
            YMFLog.error(this, "[call] LoadLibarary failed, YVideoViewMultiVideo.SetSurfaceState, context %d, state %d", context[0], kSurfaceCreated);
            return;
        }

        if (context != null) {
            for (int i = 0; i < mTotalVideoCnt; i++) {
                ChangeSurface(context[i], surface);
            }
        }

        if (context != null) {
            for (int i = 0; i < mTotalVideoCnt; i++) {
                SetSurfaceState(context[i], kSurfaceCreated);
                YMFLog.info(this, "[call] YVideoViewMultiVideo.SetSurfaceState, context %d, state %d", context[i], kSurfaceCreated);
            }
        }
    }

    /**
     * Width and height travel in arg1 and arg2, and the surface travels in obj.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        YMFLog.info(TAG, "[Render]surface changed width height " + width + " " + height);
        if (mReady.get()) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SURFACE_CHANGED, width, height, holder.getSurface()));
        }
    }

    /**
     * Records the new size and recomputes positions before pushing them to the native views. Grid
     * mode is recognised by mRowCnt > 0; there the background is stretched over the whole surface.
     * A lone slot whose size is -2 x -2 is expanded the same way; for example, a 1920x1080 surface
     * makes it (0,0,1920,1080).
     */
    public void handleSurfaceChanged(Surface surface, int w, int h) {
        if (false == YYVideoLibMgr.instance().isLibraryLoaded()) {
            YMFLog.error(this, "[call] LoadLibarary failed, YVideoViewMultiVideo.ChangeFrame");
            return;
        }

        YMFLog.info(this, "[call] YVideoViewMultiVideo.ChangeFrame, width: %d, height: %d ", w, h);

        mViewWidth = w;
        mViewHeight = h;
        if (mRowCnt > 0) {
            updateVideoPosition();
            mBackgroundDst = new Rect(0, 0, w, h);
        }
        if (mTotalVideoCnt == 1) {

            // a single video with size -2 x -2 fills the whole surface
            if (mDrawPosition[0].mHeight == -2 && mDrawPosition[0].mWidth == -2) {
                mDrawPosition[0].mX = 0;
                mDrawPosition[0].mY = 0;
                mDrawPosition[0].mWidth = w;
                mDrawPosition[0].mHeight = h;
                mBackgroundDst = new Rect(0, 0, w, h);
            }
        }

        // Reports the final positions, including any grid or full-surface changes made above,
        // before the native frames are updated.
        StateMonitor.NotifyMultiVideoSurfaceChangePosition(mDrawPosition, mBackgroundPosition);

        for (int i = 0; i < mTotalVideoCnt; i++) {
            ChangeFrame(context[i], mDrawPosition[i].mX, mDrawPosition[i].mY, mDrawPosition[i].mWidth, mDrawPosition[i].mHeight);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        YMFLog.info(TAG, "[Render]surface destroyed");
        if (mReady.get()) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SURFACE_DESTROYED, holder.getSurface()));
        }
    }

    /**
     * Marks every slot's native view as destroyed; the surface argument is not passed on.
     */
    public void handleSurfaceDestroyed(Surface surface) {
        if (false == YYVideoLibMgr.instance().isLibraryLoaded()) {
            YMFLog.error(this, "[call] LoadLibarary failed, YYVideoView.SetSurfaceState, state %d.", kSurfaceDestroyed);
            return;
        }
        for (int i = 0; i < mTotalVideoCnt; i++) {
            SetSurfaceState(context[i], kSurfaceDestroyed);
            YMFLog.info(this, "[call] YYVideoView.SetSurfaceState, context: %d state %d.", context[i], kSurfaceDestroyed);
        }

    }


    // counts frames that were not rendered and reports the loss rate every 6 seconds
    public void newRenderFrameArrived(int videoIndex) {
        // The first call for a slot starts the 6 s statistics window.
        if(mLastStatisticsTime[videoIndex] == 0) {
            mLastStatisticsTime[videoIndex] = System.currentTimeMillis();
        }

        // A frame arriving while the previous one is still unrendered counts as one miss.
        if(mFrameRendered[videoIndex].get() == false) {
            mMissRenderFrameCount[videoIndex].getAndIncrement();
        }

        long now = System.currentTimeMillis();
        // Reports misses per second: for example, 12 misses over 6000 ms gives 12*1000/6000 = 2.0.
        // The count is then reset and a new window starts.
        if(now - mLastStatisticsTime[videoIndex] >= 6000) {
            StateMonitor.NotifyRenderLostRate(mStreamId[videoIndex], (float)(mMissRenderFrameCount[videoIndex].getAndSet(0) * 1000)/(now - mLastStatisticsTime[videoIndex]));
            mLastStatisticsTime[videoIndex] = now;
        }
        // Reset so the next arrival counts as a miss unless handleVsync draws in between.
        mFrameRendered[videoIndex].set(false);
    }

    /**
     * Creates the bitmap and direct buffer for one slot and returns the buffer that handleVsync
     * later copies from. 32 bits maps to ARGB_8888 and 16 bits to RGB_565; any other depth, or a
     * failed bitmap allocation, returns null. The buffer holds bits/8*width*height bytes, so
     * 640x360 at 32 bits is 921,600 bytes.
     */
    public ByteBuffer createByteBuffer(int videoIndex, int width, int height, int bits) {
        /* create new buffer */
        if (drawBmp[videoIndex] != null) {
            drawBmp[videoIndex].recycle();
            drawBmp[videoIndex] = null;
            bmpByteBuffer[videoIndex] = null;
        }

        // picWidth and picHeight hold the dimensions of whichever slot was sized most recently;
        // each slot is drawn with its own bitmap's height.
        picWidth = width;
        picHeight = height;
        try {
            if (bits == 32)
                drawBmp[videoIndex] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            else if (bits == 16)
                drawBmp[videoIndex] = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            else
                return null;
        } catch (java.lang.OutOfMemoryError oom) {
            YMFLog.error(this, "[call] createBitmap out of memory! YYVideoView.createByteBuffer");
            return null;
        }

        // A buffer is still present here only if the slot had no bitmap before this call, because
        // replacing a bitmap also nulls its buffer.
        if (bmpByteBuffer[videoIndex] != null) {
            return bmpByteBuffer[videoIndex];
        }

        try {
            // If allocation fails, the error is logged, the slot's buffer stays null and null is
            // returned; handleVsync then skips the slot.
            bmpByteBuffer[videoIndex] = ByteBuffer.allocateDirect(bits / 8 * width * height);
        } catch (Throwable t) {
            YMFLog.error(this, t.getMessage());
        }

        mFirstFrameArrivedTime[videoIndex] = System.currentTimeMillis();
        return bmpByteBuffer[videoIndex];
    }

    /**
     * Asks the render thread for the slot's buffer and waits up to 500 ms. The request is sent
     * while mScreenShotLock is held, so the reply's notifyAll cannot be lost. On success the
     * pixels are copied into a new RGB_565 bitmap. If there is no reply and the slot's stream id
     * is 0, a black bitmap of the slot's size is returned; otherwise the result is null.
     */
    @Override
    public Bitmap getVideoScreenshotExt(int videoIndex) {
        Bitmap bmp = null;
        ScreenShotInfo info = new ScreenShotInfo();
        info.isSuccess = false;
        info.videoIndex = videoIndex;

        // When the render thread is not ready, info stays unsuccessful and the fallback below
        // decides the result.
        if (mReady.get()) {
            synchronized (mScreenShotLock) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_GET_SCREENSHOT, info));

                try {
                    mScreenShotLock.wait(500);
                } catch (Throwable t) {
                    YMFLog.info(this, t.getMessage());
                }
            }
        }

        if (info.isSuccess) {
            bmp = Bitmap.createBitmap(info.width, info.height, Bitmap.Config.RGB_565);
            if (bmp != null)
                bmp.copyPixelsFromBuffer(info.pixelBuffer);
            else
                YMFLog.error(this, " Bitmap.createBitmap failed!");
        } else if (mStreamId[info.videoIndex] == 0) {
            bmp = Bitmap.createBitmap(mDrawPosition[info.videoIndex].mWidth, mDrawPosition[info.videoIndex].mHeight, Bitmap.Config.RGB_565);
            if (bmp != null) {
                bmp.eraseColor(Color.BLACK);
            } else
                YMFLog.error(this, " Bitmap.createBitmap failed!");
            YMFLog.info(TAG, "[Render]handleGetVideoScreenshotExt black ");
        } else {
            YMFLog.error(this, "[Render]YCustomGLVideoView GetScreenShot something wrong " + mStreamId[info.videoIndex]);
        }
        YMFLog.info(this, "[Render]YVideoViewMultiVideo GetScreenShot isSuccess " + info.isSuccess + " width " + info.width + " height " + info.height);
        return bmp;
    }

    /**
     * Runs on the render thread, the same thread that writes bitmaps, so the buffer is not
     * replaced while it is being read. duplicate() shares the pixel content but has its own
     * position, which rewind sets to the start. The waiting caller is always notified, even if the
     * checks fail or something throws.
     */
    private void handleGetScreenShot(ScreenShotInfo info) {
        try {
            info.isSuccess = false;
            if (info.videoIndex < mTotalVideoCnt && drawBmp != null && bmpByteBuffer != null && mStreamId[info.videoIndex] != 0 &&
                    drawBmp[info.videoIndex] != null && bmpByteBuffer[info.videoIndex] != null) {
                info.height = drawBmp[info.videoIndex].getHeight();
                info.width = drawBmp[info.videoIndex].getWidth();
                info.pixelBuffer = bmpByteBuffer[info.videoIndex].duplicate();
                info.pixelBuffer.rewind();
                info.isSuccess = true;
            }
        } catch (Throwable t) {
            YMFLog.error(this, "[Render]YVideoViewMultiVideo handleGetScreenShot throwable " + t.getMessage());
        }
        synchronized (mScreenShotLock) {
            mScreenShotLock.notifyAll();
        }
    }

    @Override
    public Bitmap getVideoScreenshot() {
        return getVideoScreenshotExt(0);
    }


    /**
     * Marks the slot as having new content and sets where it is drawn. The position set here
     * replaces the layout position until the next surface change recomputes it.
     */
    public void drawCanvas(int videoIndex, int x, int y, int w, int h, int realW) {
        synchronized (this) {
            mFrameArrived[videoIndex] = true;
            picRealWidth[videoIndex] = realW;

            mDrawPosition[videoIndex].mX = x;
            mDrawPosition[videoIndex].mY = y;
            mDrawPosition[videoIndex].mWidth = w;
            mDrawPosition[videoIndex].mHeight = h;
        }
    }

    /**
     * Draws one slot on the given canvas. It returns early for a null canvas, an out-of-range
     * index, a missing buffer or a missing or recycled bitmap.
     */
    public void handleVsync(int videoIndex, final Canvas canvas) {
        Rect src;
        RectF dest;

        if (canvas == null || videoIndex >= mTotalVideoCnt) {
            YMFLog.error(this, "[call] Invalid parameter!");
            return;
        }

        if (bmpByteBuffer[videoIndex] == null)
            return;

        if (drawBmp[videoIndex] == null || drawBmp[videoIndex].isRecycled() == true)
            return;

        // The source width comes from picRealWidth, so bitmap columns past the real width are not
        // drawn; for example, a 1024-wide bitmap with realW 1000 uses 0 to 1000.
        src = new Rect(0, 0, picRealWidth[videoIndex], drawBmp[videoIndex].getHeight());
        dest = new RectF(mDrawPosition[videoIndex].mX, mDrawPosition[videoIndex].mY, mDrawPosition[videoIndex].mX + mDrawPosition[videoIndex].mWidth, mDrawPosition[videoIndex].mY + mDrawPosition[videoIndex].mHeight);

        try {
            // copyPixelsFromBuffer reads from the buffer's current position and advances it, so it
            // must be rewound before every copy.
            bmpByteBuffer[videoIndex].rewind();
            drawBmp[videoIndex].copyPixelsFromBuffer(bmpByteBuffer[videoIndex]);

            playNotify.DrawNotify();

            // Sent once per slot, with the delay measured from buffer creation.
            if (mFirstFrameSeeFlag[videoIndex] == false) {
                YYVideoLibMgr.instance().onFirstFrameSeeNotify(mGroupId[videoIndex], mStreamId[videoIndex], System.currentTimeMillis() - mFirstFrameArrivedTime[videoIndex]);
                mFirstFrameSeeFlag[videoIndex] = true;
            }

            // rotate when the picture orientation differs from the canvas orientation
            if (mAutoOrientation && (picRealWidth[videoIndex] < drawBmp[videoIndex].getHeight()) != (canvas.getWidth() < canvas.getHeight())) {
                // The destination is recomputed to fit the whole view, not the slot, and the
                // canvas is rotated about that rectangle's centre.
                caculateNewRenderDstRect(dest);
                canvas.rotate(90, (dest.left + dest.right) / 2, (dest.top + dest.bottom) / 2);
            }

            canvas.drawBitmap(drawBmp[videoIndex], src, dest, null);
            // Frames are counted only when new content arrived since the last draw. The first
            // counted frame also reports the time of the first render, and each window of at least
            // 1000 ms reports its count and restarts.
            if (mFrameArrived[videoIndex] == true) {
                mRenderCnt[videoIndex]++;

                mCurTime[videoIndex] = TimeUtil.getTickCount();
                if (mLastTime[videoIndex] == 0) {
                    mLastTime[videoIndex] = mCurTime[videoIndex];
                    StateMonitor.NotifyFirstFrameRendered(mStreamId[videoIndex], mCurTime[videoIndex]);
                }

                if (mCurTime[videoIndex] - mLastTime[videoIndex] >= 1000) {
                    StateMonitor.instance().NotifyRenderFrameRate(mStreamId[videoIndex], mRenderCnt[videoIndex]);
                    mLastTime[videoIndex] = mCurTime[videoIndex];
                    mRenderCnt[videoIndex] = 0;
                }
            }

            // Tells newRenderFrameArrived that the current frame reached the screen, so it is not
            // counted as a miss.
            mFrameRendered[videoIndex].set(true);

        } catch (Throwable t) {
            YMFLog.error(this, t.getMessage());
        }
    }

    /**
     * Fits a picture that will be turned 90 degrees into the whole view. It swaps the rectangle's
     * width and height, scales to fit while keeping the aspect ratio, swaps back and centres the
     * result. For example, an 800x450 destination in a 1000x1000 view gives ratios 0.45 and 0.8,
     * so the size is 562.5x1000, which swaps to 1000x562.5 at (0,218.75). After the rotation it
     * shows as 562.5 wide and 1000 tall.
     */
    private void caculateNewRenderDstRect(RectF rec) {
        float videoWidth = rec.bottom - rec.top;
        float videoHeight = rec.right - rec.left;
        float canvasWidth = this.getWidth();
        float canvasHeight = this.getHeight();
        float wRatio = videoWidth / canvasWidth;
        float hRatio = videoHeight / canvasHeight;
        float renderWidth = canvasWidth;
        float renderHeight = canvasHeight;

        if (wRatio >= hRatio) {
            renderWidth = canvasWidth;
            renderHeight = videoHeight / wRatio;
        } else {
            renderWidth = videoWidth / hRatio;
            renderHeight = canvasHeight;
        }

        float tmp = renderWidth;
        renderWidth = renderHeight;
        renderHeight = tmp;
        float renderX = (canvasWidth - renderWidth) / 2;
        float renderY = (canvasHeight - renderHeight) / 2;
        rec.left = renderX;
        rec.right = renderX + renderWidth;
        rec.top = renderY;
        rec.bottom = renderY + renderHeight;
    }

    @Override
    public void setVideoInfoCallback(IVideoInfoCallback iVideoInfoCallback) {
        // Only stored.
        mVideoInfoCallback = iVideoInfoCallback;
    }

    /**
     * Returns the native handle that is stored in context for the slot.
     */
    private native long CreateView(int width, int height, int videoIndex, boolean useCanvas);

    private native void ReleaseView(long context);

    private native void ChangeSurface(long context, Object surface);

    private native void SetSurfaceState(long context, int state);

    /**
     * Sets the native view's rectangle within the surface, using the slot's origin and size.
     */
    private native void ChangeFrame(long context, int x, int y, int w, int h);

    private native boolean SetScaleMode(long context, int scaleMode);          // 0: fill parent, 1: aspect fit, 2: clip to bounds

    private native boolean SetRotageAngle(long context, int rotageAngle);

    private native boolean SetClearColor(long context, byte r, byte g, byte b);

    private native boolean IsLinkToVideoStream(long context, long userGroupId, long streamId);

    /**
     * Callers treat a return value of 0 as success, for both this call and UnlinkFromVideoStream.
     */
    private native int LinkToVideoStream(long context, long userGroupId, long streamId);

    private native int UnlinkFromVideoStream(long context, long userGroupId, long streamId);

    public static native int LoadTest();

    /**
     * Payload for MSG_SET_SCALEMODE, pairing a mode with the slot it applies to.
     */
    private class ScaleModeInfo {
        public VideoConstant.ScaleMode mode;
        public int videoIndex;

        public ScaleModeInfo(VideoConstant.ScaleMode m, int index) {
            mode = m;
            videoIndex = index;
        }
    }

    /**
     * Created inside run() after Looper.prepare, so this Handler is bound to the render thread's
     * looper. The weak reference means queued messages do not keep the view alive.
     */
    private static class RenderHandler extends Handler {
        private WeakReference<YVideoViewMultiVideo> mWeakView;

        public RenderHandler(YVideoViewMultiVideo view) {
            mWeakView = new WeakReference<YVideoViewMultiVideo>(view);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;
            // Quit is handled before the view is looked up, so the loop can still stop after the
            // view has been collected. quit() makes Looper.loop in run() return, and pending
            // messages are discarded.
            if (MSG_QUIT == what) {
                final Looper loop = Looper.myLooper();
                if (null != loop) {
                    loop.quit();
                    this.removeCallbacksAndMessages(null);
                }
                return;
            }
            YVideoViewMultiVideo videoView = mWeakView.get();
            if (null == videoView) {
                YMFLog.warn(TAG, "[Render]YVideoViewMultiVideo RenderHandler.handleMessage: MultiVideoRender is null");
                return;
            }
            switch (what) {
                case MSG_SURFACE_CREATED:
                    videoView.handleSurfaceCreated((Surface) inputMessage.obj);
                    break;
                case MSG_SURFACE_CHANGED:
                    videoView.handleSurfaceChanged((Surface) inputMessage.obj, inputMessage.arg1, inputMessage.arg2);
                    break;
                case MSG_SURFACE_DESTROYED:
                    videoView.handleSurfaceDestroyed((Surface) inputMessage.obj);
                    break;
                case MSG_SET_SCALEMODE:
                    YVideoViewMultiVideo.ScaleModeInfo scaleModeInfo = (YVideoViewMultiVideo.ScaleModeInfo) inputMessage.obj;
                    videoView.handleSetScaleModeEx(scaleModeInfo.videoIndex, scaleModeInfo.mode);
                    break;
                case MSG_GET_SCREENSHOT:
                    videoView.handleGetScreenShot((ScreenShotInfo) inputMessage.obj);
                    break;
                case MSG_SET_PLAYLISTENER:
                    videoView.handleSetPlayListner((PlayNotify.PlayListner) inputMessage.obj);
                    break;
                case MSG_LINKTOSTREAMEXT:
                    StreamInfo si = (StreamInfo) inputMessage.obj;
                    videoView.handleLinktoStreamExt(si.userGroupId, si.streamId, si.videoIndex);
                    break;
                case MSG_UNLINKTOSTREAMEXT:
                    StreamInfo sie = (StreamInfo) inputMessage.obj;
                    videoView.handleUnlinkFromStreamExt(sie.userGroupId, sie.streamId, sie.videoIndex);
                    break;
                case MSG_VSYNC_ARRIVED:
                    // The timestamp arrives boxed as a Long in obj and is unboxed here.
                    videoView.handleOnVsyncArrived((Long) inputMessage.obj);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Filled on the render thread and read by the waiting caller; writes made before notifyAll are
     * visible once wait returns after that notify.
     */
    private static class ScreenShotInfo {
        public boolean isSuccess;
        public int width;
        public int height;
        public Buffer pixelBuffer;
        public int videoIndex;
    }

    @Override
    public YspVideoViewInfo getVideoViewInfo(long streamId) {
        return null;
    }


    /**
     * Native scale-mode codes that handleSetScaleModeEx and setScaleMode(int) pass to
     * SetScaleMode.
     */
    public static final int kScaleModeFillParent = 0;
    public static final int kScaleModeAspectFit = 1;
    public static final int kScaleModeClipToBounds = 2;

    /**
     * Rotation codes for setRotateAngle.
     */
    public static final int kRotateAngle0 = 0;
    public static final int kRotateAngle90 = 1;
    public static final int kRotateAngle180 = 2;
    public static final int kRotateAngle270 = 3;

    /**
     * State codes passed to SetSurfaceState by the surface-created and surface-destroyed handlers.
     */
    private static final int kSurfaceCreated = 0;
    private static final int kSurfaceDestroyed = 1;
}
