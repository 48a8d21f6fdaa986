/*
 * A GLSurfaceView that shows decoded I420 video frames from a YYRenderFrameBuffer and reports
 * playback and render statistics for the stream it is linked to. When the frame buffer has a new
 * frame, its callback runs processMediaSample. That method queues any video size change to the GL
 * thread, stores the frame's ByteBuffer in mVideoFrame, sets mDataArrive and requests a redraw.
 * onDrawFrame then runs on the GL thread: it creates the IRender lazily, draws into the fitted
 * viewport, marks the frame rendered and runs the per-frame notifications. mRenderLock guards the
 * state these threads share: surface validity, mVideoFrame, the data flag and the sizes. Stream
 * linking, unlinking and renderer release are queued to the GL thread, so they run in order with
 * drawing.
 */
package com.yy.videoplayer.opengles;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLSurfaceView.Renderer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.yy.videoplayer.decoder.PlayNotify;
import com.yy.videoplayer.decoder.SmoothnessCounter;
import com.yy.videoplayer.decoder.StateMonitor;
import com.yy.videoplayer.decoder.VideoConstant;
import com.yy.videoplayer.decoder.VideoSizeUtils;
import com.yy.videoplayer.decoder.ViewLiveStatManager;
import com.yy.videoplayer.decoder.YYVideoLibMgr;
import com.yy.videoplayer.render.VideoRenderNotify;
import com.yy.videoplayer.render.YYRenderFrameBuffer;
import com.yy.videoplayer.render.YYSoftDecRender;
import com.yy.videoplayer.utils.GLUtil;
import com.yy.videoplayer.utils.TimeUtil;
import com.yy.videoplayer.utils.YMFLog;
import com.yy.videoplayer.videoview.IVideoInfoCallback;
import com.yy.videoplayer.videoview.YSpVideoView;
import com.yy.videoplayer.videoview.YspVideoViewInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * Acts as its own Renderer and SurfaceHolder callback, so the GL callbacks and surface lifecycle
 * events all land in this class.
 */
public class YMFPlayerView extends GLSurfaceView implements Renderer, SurfaceHolder.Callback,YSpVideoView {
    private final static String TAG = "YMFPlayerView";

    /**
     * Surface size comes from onSurfaceChanged. Video size is written only on the GL thread by
     * updateRender. Both stay 0 until then, and while the video size is 0, createRender refuses to
     * build a renderer.
     */
    private int       mSurfaceWidth  ;
    private int       mSurfaceHeight ;
    private int       mVideoWidth    ;
    private int       mVideoHeight   ;

    /**
     * Created lazily in onDrawFrame. It is released and nulled when the surface is destroyed or
     * the video size changes, so the next draw builds it again.
     */
    private IRender mRender = null;

    // 默认输入是I420帧格式数据
    private YMFImageBuffer mVideoFrame = null;

    /**
     * Changed only under mRenderLock: set in onSurfaceChanged, not onSurfaceCreated, and cleared
     * in surfaceDestroyed. It gates both frame hand-over and renderer creation.
     */
    private boolean mSurfaceCreated      = false; // surface有效性
    /**
     * Stays false until the first frame is drawn. Until then, every render notify is flushed at
     * once instead of batched.
     */
    private boolean mFirstFrameRendered  = false;
    private boolean mFirstFrameSeeFlag   = false;

    /**
     * Recomputed by updateDrawPosition whenever the surface size, video size or scale mode
     * changes, and used as the glViewport rectangle.
     */
    private VideoSizeUtils.Size    mSize        = new VideoSizeUtils.Size (); // 缩放后的绘制区域

    /**
     * A fair lock, so the frame hand-over thread and the GL thread take turns in arrival order.
     */
    private ReentrantLock mRenderLock  = new ReentrantLock(true);
    // 渲染器是否已创建
    private AtomicBoolean mRenderReady    = new AtomicBoolean(false);
    // glthread是否已经准备好,可以用来接收drawframe
    private AtomicBoolean mGlThreadReady  = new AtomicBoolean(false);
    // 是否有新数据需要GL线程绘制
    private AtomicBoolean mDataArrive     = new AtomicBoolean(false);

    // 渲染模式
    private VideoConstant.ScaleMode mScaleMode           = VideoConstant.ScaleMode.AspectFit;
    /**
     * The stream ids are written on the GL thread by linkToStream and read by the notify code on
     * the same thread.
     */
    private long mUserGroupId       = 0;

    private long mStreamId          = 0;

    private PlayNotify mPlayNotify;
    /**
     * mFirstFrameTs is stamped in onVideoEventNotify on the first drawn frame. mFrames starts at
     * -1, so its first increment yields 0, which is the value passed with the first-frame render
     * notify.
     */
    private long       mFirstFrameTs     = 0;
    private long       mVideoDataCnt     = 0;
    private int        mFrames           = -1;

    /**
     * Batching rule: a batch is flushed once the new pts is at least 500 past the oldest buffered
     * pts, or once 15 entries are held. Example: oldest pts 1000 with 10 held, then pts 1400 is
     * kept and pts 1500 flushes all 12.
     */
    private static final long NOTIFY_TIME_GAP   = 500; //画面通知是多久之前的画面
    private static final long NOTIFY_SIZE_GAP   = 15;  //画面通知最多存放NOTIFY_SIZE_GAP帧
    private ArrayList<VideoRenderNotify> mVideoRenderNotifys;
    /**
     * When RenderOneFrame reports true, the coefficient of variation of render intervals is
     * reported and the counter reset.
     */
    private SmoothnessCounter mSmoothnessCounter = new SmoothnessCounter(5000);

    /**
     * Owns the decoded frames. release() nulls this field while callbacks may still be running, so
     * those callbacks read it into a local first.
     */
    private YYRenderFrameBuffer mFrameBuffer;

    // 渲染帧率统计
    private int mRenderCnt = 0;
    /**
     * A value of 0 means no one-second rate window has started yet.
     */
    private long mLastTime = 0;
    private IVideoInfoCallback mVideoInfoCallback = null;

    /**
     * initEgl runs first so mGlThreadReady is already true, letting later posts reach the GL
     * thread.
     */
    public YMFPlayerView(Context context) {
        super(context);
        initEgl();
        initFrameBuffer();
    }

    public YMFPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEgl();
        initFrameBuffer();
    }

    public YSpVideoView.ViewType getViewType() {
        return YSpVideoView.ViewType.CustomGLView;
    }

    /**
     * 设置视频的缩放模式(适应窗口/充满窗口), 默认窗口为适应窗口模式
     *
     * @param scaleMode 缩放模式
     * @return 设置成功返回true; 设置失败返回false。
     */
    public boolean setScaleMode(VideoConstant.ScaleMode scaleMode) {
        // mSize is recomputed at once on the caller's thread, and the new viewport is used on the
        // next onDrawFrame.
        mScaleMode = scaleMode;
        updateDrawPosition();
        YMFLog.info(TAG, "setScaleMode " + scaleMode);
        return true;
    }

    /**
     * 获取视频当前的缩放模式
     *
     * @return 返回当前的缩放模式
     */
    public VideoConstant.ScaleMode getScaleMode() {
        return this.mScaleMode;
    }

    /**
     * 设置视频的缩放模式(适应窗口/充满窗口), 默认窗口为适应窗口模式
     *
     * @param index     视频索引
     * @param scaleMode 缩放模式
     * @return 设置成功返回true; 设置失败返回false。
     */
    public boolean setScaleModeEx(int index, VideoConstant.ScaleMode scaleMode){
        YMFLog.error(TAG, "setScaleModeEx not supported yet !");
        return false;
    }

    /**
     * 获取视频当前的缩放模式
     *
     * @param index     视频索引
     * @return 返回当前的缩放模式
     */
    public VideoConstant.ScaleMode getScaleModeEx(int index){
        YMFLog.error(TAG, "getScaleModeEx not supported yet !");
        return null;
    };

    /**
     * 截取当前画面生成Bitmap, 可用于静态截图
     *
     * @return 生成的图片
     */
    public Bitmap getVideoScreenshot() {
        // Returns null when the buffer has been released, when no current picture is available, or
        // when any exception is thrown while building the bitmap.
        try {
            YYRenderFrameBuffer.RGB565ImageWithNoPadding img = new YYRenderFrameBuffer.RGB565ImageWithNoPadding();
            if (mFrameBuffer != null && mFrameBuffer.GetCurrentPictureDataRGB565(img)) {
                // RGB_565 takes 2 bytes per pixel and the image has no row padding, so the byte
                // array matches the bitmap size exactly.
                Bitmap bmp = Bitmap.createBitmap(img.mWidth, img.mHeight, Bitmap.Config.RGB_565);
                bmp.copyPixelsFromBuffer(ByteBuffer.wrap(img.mData));
                return bmp;
            }
        } catch (Exception e) {
            YMFLog.error(TAG, "Exception: " + e.getMessage());
        }
        return null;
    }

    /**
     * 设置视频播放状态变化回调函数
     *
     * @param pl 回调函数对象
     */
    public void setPlayListner(PlayNotify.PlayListner pl) {
        // After release() has nulled mPlayNotify, the listener is silently dropped.
        if (mPlayNotify != null) {
            mPlayNotify.setPlayListner(pl);
        }
    }

    /**
     * 设置视频关联的流ID,设置完后立即生效
     *
     * @param userGroupId  group Id
     * @param streamId 音视频ID
     */
    public void linkToStream(final long userGroupId, final long streamId) {
        // Queued so the id change is ordered against drawing on the GL thread. postToGlThread
        // drops it if the GL thread is not marked ready.
        postToGlThread(new Runnable() {
            @Override
            public void run() {
                mUserGroupId      = userGroupId;
                mStreamId         = streamId;

                if (mFrameBuffer != null) {
                    mFrameBuffer.linkToStream(userGroupId, streamId);
                }

                if (mPlayNotify != null) {
                    // Any play session for the previous ids is ended before the new ids are set.
                    mPlayNotify.EndPlay(false);
                    mPlayNotify.setVideoIds(userGroupId, streamId);
                }

                StateMonitor.instance().NotifyAddView(streamId, 0, VideoConstant.ViewType.GL_VIDEO_VIEW_GLSURFACE, TAG);
                YMFLog.info(TAG, "linkToStream " + streamId);
            }
        });
    }

    public void linkToStreamExt(long userGroupId, long streamId, int index){
        YMFLog.error(TAG, "linkToStreamExt not supported yet !");
        return;
    }


    /**
     * The ids are passed in as values, so the runnable acts on the ids given at call time even if
     * the fields change before it runs.
     */
    private void unLinkStream(final long userGroupId, final long streamId){
        postToGlThread(new Runnable() {
            @Override
            public void run() {
                StateMonitor.NotifyClearPts(streamId);
                if (mFrameBuffer != null){
                    mFrameBuffer.unLinkFromStream(userGroupId, streamId);
                }
                if (mPlayNotify != null){
                    mPlayNotify.EndPlay(true);
                }
                StateMonitor.instance().NotifyRemoveView(streamId);
                YMFLog.info(TAG, "unLinkFromStream " + streamId);
            }
        });
    }
    /**
     * 设置视频取消与指定整数类id的关联
     *
     * @param userGroupId  group Id
     * @param streamId 音视频ID
     */
    @Override
    public void unLinkFromStream(final long userGroupId, final long streamId) {
        unLinkStream(userGroupId, streamId);
    }


    public void unLinkFromStreamExt(long  userGroupId, long streamId, int index){
        YMFLog.error(TAG, "unLinkFromStreamExt not supported yet !");
    }

    /**
     * 设置视频取消与之前指定的id关联
     */
    public void unLinkFromStream() {
        // The fields are read on the caller's thread, before any linkToStream still waiting in the
        // GL queue has run.
        unLinkStream(mUserGroupId, mStreamId);
    }

    /**
     * 初始化视频渲染组件UI(SurfaceView, TextureView等的初始化)
     */
    public void init() {

    }

    /**
     * 释放UI和分配的资源
     */
    public void release() {
        // Only the frame buffer and play notifier are freed here. The GL renderer is freed
        // separately through surfaceDestroyed.
        if (mFrameBuffer != null) {
            mFrameBuffer.release();
            mFrameBuffer = null;
        }

        if (mPlayNotify != null) {
            mPlayNotify.Release();
            mPlayNotify = null;
        }
    }
    public void setOrientation(YSpVideoView.OrientationType orientationType, int angle, boolean randomAngle){
        YMFLog.error(TAG, "setOrientation not supported yet !");
    }


    public Bitmap getVideoScreenshotExt(int index) {
        YMFLog.error(TAG, "getVideoScreenshotExt not supported yet !");
        return null;
    }

    public YspVideoViewInfo getVideoViewInfo(long streamid){
        YMFLog.error(TAG, "getVideoViewInfo not supported yet !");
        return null;
    }
    public void onParentSizeChanged(int width,int height) {
    }


    public boolean isReleased(){
        return false;
    }

    public YYSoftDecRender getRenderFrameBuffer() {
        return mFrameBuffer;
    }

    public void setVrStream(boolean isVrStream) {
        YMFLog.error(TAG, "setVrStream not supported yet !");
        return;
    }

    @Override
    public void stopRender() {
        YMFLog.error(TAG, "stopRender not supported yet !");
    }

    /**
     * Requests an OpenGL ES 2 context and a 5-6-5 color config with no alpha, depth or stencil.
     * WHEN_DIRTY means frames are drawn only after requestRender. setRenderMode must follow
     * setRenderer.
     */
    private void initEgl() {
        setEGLContextClientVersion(2);
        setEGLConfigChooser(new ConfigChooser(5, 6, 5, 0, 0, 0));
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        getHolder().addCallback(this);
        // From here on, postToGlThread queues work instead of dropping it.
        mGlThreadReady.set(true);
    }

    private void initFrameBuffer() {
        mFrameBuffer = new YYRenderFrameBuffer(true);
        YYRenderFrameBuffer.newYUVFrameArrivedCallBack frameArriveCallBack = new YYRenderFrameBuffer.newYUVFrameArrivedCallBack() {
            @Override
            public void onNewYUVFrameArrive() {
                // onDrawFrame is the other caller of setFrameRendered. Without this, a frame that
                // is not handed to GL would never be marked rendered. release() may null the field
                // meanwhile, so it is read once.
                YYRenderFrameBuffer frameBuffer = mFrameBuffer;
                // processMediaSample returns false when the surface is gone, the buffer was
                // released or no new frame is ready. Such a frame is still marked rendered here.
                boolean ret = processMediaSample();
                if (ret == false && frameBuffer != null) {
                    frameBuffer.setFrameRendered();
                }
            }
        };
        mFrameBuffer.setYUVFrameArriveCallback(frameArriveCallBack);
        // PlayNotify is created and initialised here and released in release().
        mPlayNotify = new PlayNotify();
        mPlayNotify.Init();
        mVideoRenderNotifys = new ArrayList<VideoRenderNotify>();
        mVideoRenderNotifys.clear();

        YMFLog.info(TAG, this + " init finish. ");
    }



    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        YMFLog.info(TAG, "surfaceDestroyed start.");
        // Taking the lock lets any onDrawFrame already under way finish before the flag drops, and
        // no renderer is created after it.
        mRenderLock.lock();
        mSurfaceCreated = false;
        mRenderLock.unlock();
        // Renderer release must run on the GL thread, which owns the context. Once a surface
        // exists again, onDrawFrame recreates the renderer.
        postToGlThread(new Runnable() {
            @Override
            public void run() {
                releaseRender();
            }
        });
        super.surfaceDestroyed(holder);
        YMFLog.info(TAG, "surfaceDestroyed end.");
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        YMFLog.info(TAG, "onSurfaceCreated .");
    }


    /**
     * Surface validity is set here rather than in onSurfaceCreated, so nothing is drawn before the
     * viewport can be computed.
     */
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mRenderLock.lock();
        mSurfaceCreated = true;
        if (mSurfaceWidth != width || mSurfaceHeight != height) {
            mSurfaceWidth = width;
            mSurfaceHeight = height;
            updateDrawPosition();
        }
        // Clearing the flag stops a frame handed over for the old surface from being drawn on the
        // new one until a fresh frame arrives.
        mDataArrive.set(false);
        YMFLog.info(TAG, "onSurfaceChanged width " + width + " height " + height);
        mRenderLock.unlock();
    }

    /**
     * Called only on the GL thread, from the surfaceDestroyed and updateRender runnables.
     * mRenderReady drops, so onDrawFrame builds a new renderer.
     */
    private void releaseRender() {
        if (mRender != null) {
            mRender.release();
            mRender = null;
        }
        mRenderReady.set(false);
        YMFLog.info(TAG, "releaseRender .");
    }

    /**
     * Returns false while the video size is still 0 before the first frame. onDrawFrame then
     * retries on every draw.
     */
    private boolean createRender(int width, int height) {
        if (width > 0 && height > 0) {

            mRender = new YMFRender(3);
            YMFLog.info(TAG, " initRender  width " + width + " height " + height + " format I420 .");
            return true;
        } else {
            return false;
        }
    }

    /**
     * queueEvent runs the runnable on the GL thread between frames. When the ready flag is false,
     * the runnable is dropped without notice.
     */
    public void postToGlThread(Runnable runable) {
        if (mGlThreadReady.get()) {
            queueEvent(runable);
        }
    }

    /**
     * Runs on the GL thread from onVideoEventNotify. Entries are collected into
     * mVideoRenderNotifys and forwarded as one list.
     */
    private void onVideoRenderNotify(long userGroupId, long streamId, long pts, long renderTimeStamp, long decodeStamp) {
        if (mVideoRenderNotifys == null) return;
        mVideoRenderNotifys.add(new VideoRenderNotify(userGroupId, streamId, pts, renderTimeStamp, decodeStamp));

        Iterator<VideoRenderNotify> iter = mVideoRenderNotifys.iterator();
        if (!iter.hasNext()) {
            return;
        }
        long firstPts = iter.next().mPts;
        if (pts - firstPts < NOTIFY_TIME_GAP && mVideoRenderNotifys.size() < NOTIFY_SIZE_GAP && mFirstFrameRendered) {
            return; //未达到时间或数量阈值前先缓存
        }

        // Reached with mFirstFrameRendered false only for the first drawn frame, whose single
        // entry is forwarded at once.
        if (!mFirstFrameRendered) {
            YMFLog.info(TAG, "first frame finish decode,onVideoRenderNotify");
        }
        YYVideoLibMgr.instance().onVideoRenderNotify(mVideoRenderNotifys);
        // The same list object is cleared and reused for the next batch.
        mVideoRenderNotifys.clear();
    }

    /**
     * Runs once per frame actually drawn, on the GL thread after mRenderLock is released. It
     * dereferences mFrameBuffer without a null check; its caller checks it first.
     */
    private void onVideoEventNotify() {
        int pts = mFrameBuffer.getCurFramePts();
        StateMonitor.NotifyPts(mStreamId, pts);
        ViewLiveStatManager.getInstace().reportFrameEvent(0);
        if (!mFirstFrameRendered) {
            mFirstFrameTs = System.currentTimeMillis();
        }
        // Frames flagged by getMissRenderFlag are left out of the render notify batch but are
        // still counted and reported below.
        if (mFrameBuffer.getMissRenderFlag() == false){
            onVideoRenderNotify(mUserGroupId, mStreamId, pts, TimeUtil.getTickCountLong(),
                    mFrameBuffer.getLastDecodeTimeStamp());
        }

        mVideoDataCnt++;
        // The two notifyEventTime calls fire only when the count is 1, on the first drawn frame.
        if (mVideoDataCnt == 1) {
            ViewLiveStatManager.getInstace().notifyEventTime(2, 5, new ViewLiveStatManager.StatVideoHeaderInfo(mVideoWidth, mVideoHeight));
        }
        if (mPlayNotify != null) {
            mPlayNotify.DrawNotify();
        }
        if (!mFirstFrameSeeFlag) {
            // On the first frame, mFirstFrameTs was stamped earlier in this same call, so the
            // reported cost covers only the time between the two statements.
            YYVideoLibMgr.instance().onFirstFrameSeeNotify(mUserGroupId, mStreamId, (System.currentTimeMillis() - mFirstFrameTs));
            mFirstFrameSeeFlag = true;
        }
        if (mVideoInfoCallback != null)
            mVideoInfoCallback.onUpdatePts(mStreamId, mFrameBuffer.getCurFramePts());

        ViewLiveStatManager.getInstace().reportFrameEvent(1);
        if (mVideoDataCnt == 1) {
            ViewLiveStatManager.getInstace().notifyEventTime(3, 5);
        }

        long currentTs = System.currentTimeMillis();
        if (mSmoothnessCounter.RenderOneFrame(mStreamId, currentTs)) {
            double coef = mSmoothnessCounter.ComputeCoefficientOfVariationAndReset();
            YYVideoLibMgr.instance().onCoefficientOfVariationOfRenderInterval(mUserGroupId, mStreamId, mSmoothnessCounter.GetIntervalMilliTs(), coef);
        }

        // The first frame turns -1 into 0.
        ++mFrames;
        if (!mFirstFrameRendered) {
            YMFLog.info(this, "[Decoder]notify first frame out, cost = " + (currentTs - mFirstFrameTs));
            YYVideoLibMgr.instance().onFirstFrameRenderNotify(mUserGroupId, mStreamId, currentTs, (currentTs - mFirstFrameTs), mFrames);
            StateMonitor.NotifyFirstFrameRendered(mStreamId, TimeUtil.getTickCount());
            mFirstFrameRendered = true;
        }

        // 每秒上报一次渲染帧率
        ++mRenderCnt;
        // Example: the window starts at 10000, and a frame at 11020 brings the count to 31. Then
        // 31 is reported, the window restarts at 11020 and the count resets to 0.
        long curTime = System.currentTimeMillis();
        if (mLastTime == 0) {
            mLastTime = curTime;
        }
        if (curTime - mLastTime >= 1000) {
            StateMonitor.instance().NotifyRenderFrameRate(mStreamId, mRenderCnt);
            mLastTime = curTime;
            mRenderCnt = 0;
        }
    }

    /**
     * Builds the renderer once a surface exists and the video size is known, then draws only when
     * a frame has been handed over. The frame buffer is marked rendered after unlocking on every
     * pass, drawn or not.
     */
    public void onDrawFrame(GL10 gl) {
        boolean rendered = false;
        mRenderLock.lock();
        GLUtil.checkGlError("YMFPlayerView onDrawFrame enter ");
        if (!mRenderReady.get() && mSurfaceCreated) {
            if (createRender(mVideoWidth, mVideoHeight)) {
                mRenderReady.set(true);
            }
        }
        // mDataArrive is not cleared after a draw, so any repeated draw shows the last frame
        // handed over again.
        if (mRenderReady.get() && mVideoFrame != null && mRender != null && mDataArrive.get()) {
            gl.glViewport(mSize.x, mSize.y, mSize.width, mSize.height);
            // glClear is not limited by glViewport. In AspectFit it blacks out the whole surface,
            // including the bars outside the fitted rectangle.
            if (mScaleMode.compareTo(VideoConstant.ScaleMode.AspectFit) == 0) {
                gl.glClearColor(0, 0, 0, 0);
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            }

            // If the renderer rejects the input, nothing is drawn and the per-frame notifications
            // are skipped.
            if (mRender.prepareInputImageData(mVideoFrame)) {
                mRender.render();
                rendered = true;
            }
        }

        GLUtil.checkGlError("YMFPlayerView onDrawFrame out ");
        mRenderLock.unlock();
        if (mFrameBuffer != null) {
            mFrameBuffer.setFrameRendered();
            if (rendered) {
                onVideoEventNotify();
            }
        }
    }

    private void updateDrawPosition() {
        // Called both on the GL thread and, through setScaleMode, on the caller's thread.
        mSize = VideoSizeUtils.CalcFitSize(mVideoWidth, mVideoHeight, this.mSurfaceWidth, this.mSurfaceHeight, mScaleMode);
    }

    /**
     * The size comparison is made on the caller's thread, but the new size is applied on the GL
     * thread.
     */
    private void updateRender(final int w, final int h) {
        if (mVideoWidth != w || mVideoHeight != h) {
            postToGlThread(new Runnable() {
                @Override
                public void run() {
                    // Under the lock, so a frame handed over meanwhile cannot mark the new, empty
                    // buffer as holding data.
                    mRenderLock.lock();
                    mDataArrive.set(false);
                    releaseRender();
                    mVideoWidth = w;
                    mVideoHeight = h;
                    updateDrawPosition();
                    // The new image buffer matches the new size. processMediaSample fills its
                    // mData for each frame.
                    mVideoFrame = new YMFImageBuffer(w, h, YYRenderFrameBuffer.FORMAT_I420, false);
                    mRenderLock.unlock();
                    if (mVideoInfoCallback != null)
                        mVideoInfoCallback.onUpdateVideoSizeChanged(mStreamId, w, h);
                }
            });
        }
    }

    public void setVideoInfoCallback(IVideoInfoCallback iVideoInfoCallback){
            mVideoInfoCallback = iVideoInfoCallback;
    }

    /**
     * Called from the frame-arrive callback. It returns true only when a new frame was present and
     * a redraw was requested.
     */
    public boolean processMediaSample() {
        if (mSurfaceCreated == false) {
            return false;
        }
        YYRenderFrameBuffer frameBuffer = mFrameBuffer;
        if (frameBuffer == null) {
            return false;
        }

        // hasFrame is read before getFrame, and both must hold for the frame to be used.
        boolean isNewyuvData = frameBuffer.hasFrame();
        ByteBuffer yuvFrame = frameBuffer.getFrame();
        if (yuvFrame != null && isNewyuvData == true) {
            updateRender(frameBuffer.getWidth(), frameBuffer.getHeight());
            mRenderLock.lock();
            // mVideoFrame is null until the first queued size change has run. In that case the
            // frame is not stored and mDataArrive stays false, yet true is still returned and
            // onDrawFrame marks the frame rendered without drawing it.
            if (mVideoFrame != null) {
                mVideoFrame.mData = yuvFrame;
                mDataArrive.set(true);
            }
            requestRender();
            mRenderLock.unlock();
            return true;
        } else {
            return false;
        }
    }


    /**
     * Asks EGL for every config with at least 4 bits per color channel that can render ES 2, then
     * keeps the first one whose color sizes equal the requested ones and whose depth and stencil
     * are at least the requested values. If none matches, it returns null.
     */
    private static class ConfigChooser implements EGLConfigChooser {
        private int     mRedSize          ;
        private int     mGreenSize        ;
        private int     mBlueSize         ;
        private int     mAlphaSize        ;
        private int     mDepthSize        ;
        private int     mStencilSize      ;
        /**
         * EGL10 has no constant for the ES 2 renderable bit, so its value is held here.
         */
        private int EGL_OPENGL_ES2_BIT = 0X0004;
        /**
         * Reused as the out-parameter for every attribute query, so each result must be read
         * before the next query.
         */
        private int[] mDefaultValue = new int[1];

        private int[] mConfigAttr = {
                EGL10.EGL_RED_SIZE          , 4, // need at least 4 bits red
                EGL10.EGL_GREEN_SIZE        , 4, // need at least 4 bits green
                EGL10.EGL_BLUE_SIZE         , 4, // need at least 4 bits blue
                EGL10.EGL_RENDERABLE_TYPE   , EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };

        private ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {

            mRedSize        = r;
            mGreenSize      = g;
            mBlueSize       = b;
            mAlphaSize      = a;
            mDepthSize      = depth;
            mStencilSize    = stencil;

        }

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

            int[]       num_config = new int[1];
            EGLConfig[] configs    = null;
            // With a null array, this first call only reports how many configs match.
            egl.eglChooseConfig(display, this.mConfigAttr, null, 0, num_config);

            int numConfigs = num_config[0];

            if (numConfigs > 0) {
                configs = new EGLConfig[numConfigs];
                egl.eglChooseConfig(display, this.mConfigAttr, configs, numConfigs, num_config);
                return chooseConfig(egl, display, configs);
            } else {
                return null;
            }
        }

        private EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {

            EGLConfig result = null;

            for ( EGLConfig config : configs) {
                int d = findConfigAttrib(egl,display,config, EGL10.EGL_DEPTH_SIZE,     0);
                int s = findConfigAttrib(egl,display,config, EGL10.EGL_STENCIL_SIZE,   0);

                // Depth and stencil are minimums, while red, green, blue and alpha must match
                // exactly. With 5, 6, 5, 0 this accepts only configs with no alpha.
                if ((d >= mDepthSize) && (s >= mStencilSize)) {
                    int r = findConfigAttrib(egl,display,config, EGL10.EGL_RED_SIZE,   0);
                    int g = findConfigAttrib(egl,display,config, EGL10.EGL_GREEN_SIZE, 0);
                    int b = findConfigAttrib(egl,display,config, EGL10.EGL_BLUE_SIZE,  0);
                    int a = findConfigAttrib(egl,display,config, EGL10.EGL_ALPHA_SIZE, 0);

                    if ((r == mRedSize) && (g == mGreenSize) && (b == mBlueSize) && (a == mAlphaSize)) {
                        result = config;
                        break;
                    }
                }
            }

            return result;
        }

        private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {

            // A failed query yields the default of 0, so that attribute counts as having no bits.
            if (egl.eglGetConfigAttrib(display, config, attribute, mDefaultValue)) {
                return mDefaultValue[0];
            }

            return defaultValue;
        }
    }

}
