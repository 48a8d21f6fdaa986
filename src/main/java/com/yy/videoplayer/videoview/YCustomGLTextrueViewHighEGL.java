/*
 * A TextureView that draws YUV video frames with OpenGL ES on a dedicated looper thread it starts
 * from its constructor. Public calls and TextureView surface callbacks post messages to
 * RenderHandler, so all EGL and GL work runs on that thread, and calls made before the thread is
 * ready are dropped. The render thread builds an EGL context on an offscreen surface and creates
 * one window surface per SurfaceTexture. While that window surface exists it listens to
 * VsyncRelay, and each vsync pulls the newest frame from YYRenderFrameBuffer, uploads its Y, U and
 * V planes as luminance textures, draws them into a computed viewport and reports statistics.
 * Screenshots, surface teardown and release block the caller for at most 500 ms, waiting for the
 * render thread to notify a lock.
 */
package com.yy.videoplayer.videoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.yy.videoplayer.decoder.PlayNotify;
import com.yy.videoplayer.decoder.SmoothnessCounter;
import com.yy.videoplayer.decoder.StateMonitor;
import com.yy.videoplayer.decoder.VideoConstant;
import com.yy.videoplayer.decoder.VideoSizeUtils;
import com.yy.videoplayer.decoder.ViewLiveStatManager;
import com.yy.videoplayer.decoder.YYVideoLibMgr;
import com.yy.videoplayer.decoder.gles_decoder.EglCore;
import com.yy.videoplayer.decoder.gles_decoder.FullFrameRect;
import com.yy.videoplayer.decoder.gles_decoder.Texture2dProgram;
import com.yy.videoplayer.decoder.gles_decoder.WindowSurface;
import com.yy.videoplayer.render.VideoRenderNotify;
import com.yy.videoplayer.render.YYRenderFrameBuffer;
import com.yy.videoplayer.utils.TimeUtil;
import com.yy.videoplayer.utils.VideoEntities;
import com.yy.videoplayer.utils.YMFLog;
import com.yy.videoplayer.vr.VRLibrary;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements Runnable as the render thread body, and is its own SurfaceTextureListener and vsync
 * listener; every callback only posts a message, never touches GL directly.
 */
public class YCustomGLTextrueViewHighEGL extends TextureView implements Runnable, VsyncRelay.VsyncNotifier, YSpVideoView, TextureView.SurfaceTextureListener{
    private static final String TAG = "YCustomGLTextrueViewHighEGL";

    //messages
    private static final int MSG_QUIT = 0;
    /**
     * Each code is dispatched by one case of RenderHandler.handleMessage; MSG_QUIT is handled
     * before the view reference is looked up.
     */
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


    //Thread related variables
    private AtomicBoolean mReady = new AtomicBoolean(false);
    /**
     * The constructor waits on this until run() has created the handler and EGL state and set
     * mReady.
     */
    private final Object mStartLock = new Object();
    /**
     * release() waits on this; run() notifies it in its finally block, after DeInitEGL has
     * finished.
     */
    private final Object mQuitLock = new Object();

    //RGB565 ScreenShot common usage
    private final Object mScreenShotLock = new Object();

    //Surface related variables
    private final Object mSurfaceDestroyLock = new Object();
    /**
     * Created inside run() on the render thread; callers use it only after checking mReady, which
     * run() sets after the handler exists.
     */
    private RenderHandler mHandler;
    private EglCore mEglCore;
    private EGLSurface mEnvSurface;//Offscreen surface made current when no window surface is bound
    private FullFrameRect mVideoScreen;
    /**
     * EGL surface over the TextureView's SurfaceTexture; null while no surface is attached, and
     * drawCurrentFrame draws nothing while it is null.
     */
    private WindowSurface mVideoWindowSurface;

    /**
     * Records the allocated storage size of one plane texture so loadDataToTexture can choose
     * between updating in place and reallocating; -1 means no texture or no storage yet.
     */
    private static class TexturePack {
        public int textureId = -1;
        public int width = -1;
        public int height = -1;
    }

    private TexturePack mYChannel;
    private TexturePack mUChannel;
    private TexturePack mVChannel;
    /**
     * Last frame size seen on the render thread; mImageStrideWidth is the buffer row width and
     * mImageWidth the visible width, and any difference from the frame buffer's values recomputes
     * the transforms and display region.
     */
    private int mImageWidth = 64;
    private int mImageHeight = 64;
    private int mImageStrideWidth = mImageWidth;
    /**
     * mSrcTransform holds the vertical flip plus stride cropping for the current frame size;
     * mTransform is that matrix, plus any rotation added by updateDisplayRegion, and is what gets
     * drawn.
     */
    private float[] mSrcTransform;
    private float[] mTransform;
    /**
     * Holds the video size, the surface size and the viewport computed from them by
     * updateDisplayRegion.
     */
    private VideoEntities.VideoSizes mVideoSizes=new VideoEntities.VideoSizes();
    private SurfaceScaleInfo mSurfaceScaleInfo = new SurfaceScaleInfo();
    /**
     * Stays false until a frame has been uploaded, so redraw requests before the first frame draw
     * nothing.
     */
    private boolean mIsImageLoaded = false;
    private Thread mThread;
    private PlayNotify mPlayNotify;

    private YYRenderFrameBuffer mFrameBuffer;

    private long mUserGroupId = 0;
    private long mStreamId = 0;

    /**
     * When RenderOneFrame reports true, handleVsync sends the coefficient of variation of render
     * intervals for the stream and the counter resets; handleSurfaceCreated also resets it.
     */
    private SmoothnessCounter mSmoothnessCounter = new SmoothnessCounter(5000L);

    /**
     * Sets a plain flag that handleVsync reads on the render thread; once set, vsyncs no longer
     * draw frames, and nothing in this class clears it.
     */
    public void stopRender()
    {
        mStopRender = true;
    }

    /**
     * Render events batched by onVideoRenderNotify and flushed to YYVideoLibMgr; only the render
     * thread touches it.
     */
    private ArrayList<VideoRenderNotify> mVideoRenderNotifys = new ArrayList<VideoRenderNotify>();
    private IVideoInfoCallback mVideoInfoCallback = null;
    /**
     * Viewport copy kept in step by updateDisplayRegion and returned by getVideoViewInfo.
     */
    private YspVideoViewInfo mVideoViewInfo = new YspVideoViewInfo();

    /**
     * Each constructor passes the application context to TextureView and then starts the render
     * thread through InitThread.
     */
    public YCustomGLTextrueViewHighEGL(Context context){
        super(context.getApplicationContext());
        InitThread();
    }

    public YCustomGLTextrueViewHighEGL(Context context, AttributeSet attrs) {
        super(context.getApplicationContext(), attrs);
        InitThread();
    }

    public YCustomGLTextrueViewHighEGL(Context context, AttributeSet attrs, int defStyle) {
        super(context.getApplicationContext(), attrs, defStyle);
        InitThread();
    }

    public YCustomGLTextrueViewHighEGL(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context.getApplicationContext(), attrs, defStyle, defStyleRes);
        InitThread();
    }
    /**
     * Starts the render thread while holding mStartLock, so run() cannot notify before wait()
     * begins. If setup takes longer than 500 ms, the constructor returns with mReady still false,
     * and calls made until it turns true are silently dropped.
     */
    private void InitThread(){
        setSurfaceTextureListener(this);
        YMFLog.info(this, "[Render]YCustomGLTextrueViewHighEGL construct");
        mThread = new Thread(this);
        mThread.setPriority(Thread.MAX_PRIORITY);
        mThread.setName(TAG);
        synchronized (mStartLock) {
            try {
                mThread.start();
                mStartLock.wait(500);
            } catch (Throwable throwable) {
                YMFLog.error(this, throwable.getMessage());
            }
        }
        YMFLog.info(this, "[Render]YCustomGLTextrueViewHighEGL construct done Stack");
    }

    /**
     * Created in InitEGL on the render thread, so this returns null until that setup has run.
     */
    public YYRenderFrameBuffer getRenderFrameBuffer() {
        return mFrameBuffer;
    }

    /**
     * Written directly on the caller thread, not through the handler; drawCurrentFrame reads it to
     * choose between the plain YUV program and VRLibrary.
     */
    public void setVrStream(boolean isVr){
        mIsVrStream = isVr;
    }

    public YSpVideoView.ViewType getViewType() {
        return YSpVideoView.ViewType.CustomGLView;
    }

    /**
     * Applied later on the render thread; returns true even when the request is dropped because
     * the thread is not ready.
     */
    public boolean setScaleMode(VideoConstant.ScaleMode scaleMode) {
        if(mReady.get()) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_SCALEMODE, scaleMode));
        }
        return true;
    }

    public VideoConstant.ScaleMode getScaleMode() {
        return mSurfaceScaleInfo.scaleMode;
    }

    /**
     * The view has one scale mode, so videoIndex selects nothing and this behaves like
     * setScaleMode.
     */
    public boolean setScaleModeEx(int videoIndex, VideoConstant.ScaleMode scaleMode){
        if(mReady.get()) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_SCALEMODE, scaleMode));
        }
        return true;
    }

    public VideoConstant.ScaleMode getScaleModeEx(int videoIndex){
        return mSurfaceScaleInfo.scaleMode;
    }

    public Bitmap getVideoScreenshotExt(int videoIndex){
        return getVideoScreenshot();
    }

    /**
     * The caller holds mScreenShotLock while posting, so the render thread's notify cannot come
     * before wait() starts. The RGB565 pixels are packed with no row padding, which matches what
     * copyPixelsFromBuffer expects for a width by height RGB_565 bitmap. Returns null if the
     * thread is not ready, the wait times out or no picture is available.
     */
    public Bitmap getVideoScreenshot() {
        Bitmap bmp=null;
        ScreenShotInfo screenShotInfo = new ScreenShotInfo();
        screenShotInfo.isSuccess=false;

        if(mReady.get()) {
            synchronized (mScreenShotLock) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_GET_SCREENSHOT,screenShotInfo));

                try {
                    mScreenShotLock.wait(500);
                } catch (Throwable throwable) {
                    YMFLog.info(this, throwable.getMessage());
                }
            }
        }

        if(screenShotInfo.isSuccess)
        {
            //Convert RGB565 to bitmap
            bmp=Bitmap.createBitmap(screenShotInfo.width, screenShotInfo.height, Bitmap.Config.RGB_565);
            bmp.copyPixelsFromBuffer(screenShotInfo.pixelBuffer);
        }

        YMFLog.info(this,"[Render]YCustomGLTextrueViewHighEGL GetScreenShot isSuccess "+screenShotInfo.isSuccess+" width "+screenShotInfo.width+" height "+screenShotInfo.height);
        return bmp;
    }

    /**
     * Dropped when the render thread is not ready; otherwise handed to PlayNotify on that thread.
     */
    public void setPlayListner(PlayNotify.PlayListner pl) {
        if(mReady.get()) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_PLAYLISTENER,pl));
        }
    }

    /**
     * Statistics and StateMonitor are notified on the caller thread; the render thread then
     * records the ids and links the frame buffer, so the ids are not yet stored when this returns.
     */
    public void linkToStream(long userGroupId, long streamId) {
        YMFLog.info(this,"[Render][fastVideo]YCustomGLTextrueViewHighEGL linkToStream streamId = " + mStreamId + ", userGroupId = " + mUserGroupId);
        if(mReady.get()) {

            ViewLiveStatManager.getInstace().notifyEventTime(0, 3);
            StateMonitor.instance().NotifyAddView(streamId,0 , VideoConstant.ViewType.CUSTOM_GL_VIDEO_VIEW_HIGH,TAG);
            StreamInfo streamInfo = new StreamInfo();
            streamInfo.userGroupId = userGroupId;
            streamInfo.streamId = streamId;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_LINKTOSTREAM, streamInfo));
        }
    }

    public  void linkToStreamExt(long userGroupId, long streamId, int videoIndex){

    }

    /**
     * Unlinks the given stream; videoIndex is not used.
     */
    public void unLinkFromStreamExt(long userGroupId, long streamId, int videoIndex){
        unLinkFromStream(userGroupId,streamId);
    }

    /**
     * Posts the unlink to the render thread before notifying the monitors, so the monitors may be
     * told before the frame buffer is actually unlinked.
     */
    public void unLinkFromStream(long userGroupId, long streamId) {
        YMFLog.info(this,"[Render][fastVideo]YCustomGLTextrueViewHighEGL unlinktostream streamId = " + mStreamId + ", userGroupId = " + mUserGroupId);
        if(mReady.get()) {
            StreamInfo streamInfo = new StreamInfo();
            streamInfo.userGroupId = userGroupId;
            streamInfo.streamId = streamId;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_UNLINKTOSTREAM, streamInfo));

            StateMonitor.instance().NotifyRemoveView(streamId);
            ViewLiveStatManager.getInstace().notifyEventTime(4, 3);

        }
    }

    /**
     * Uses the ids last stored by handleLinktoStream on the render thread, which stay 0 if no
     * stream was ever linked.
     */
    public void unLinkFromStream(){

        YMFLog.info(this,"[Render][fastVideo]YCustomGLTextrueViewHighEGL unlinktostream no param, streamId = " + mStreamId + ", userGroupId = " + mUserGroupId);
        if(mReady.get()) {
            StreamInfo streamInfo = new StreamInfo();
            streamInfo.userGroupId = mUserGroupId;
            streamInfo.streamId = mStreamId;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_UNLINKTOSTREAM, streamInfo));

            StateMonitor.instance().NotifyRemoveView(mStreamId);
            ViewLiveStatManager.getInstace().notifyEventTime(4, 3);

        }
    }

    /**
     * Restarts only after release() has cleared mThread; a new SurfaceScaleInfo is needed because
     * DeInitEGL sets that field to null.
     */
    public void init() {
        if(mThread == null)
        {
            mSurfaceScaleInfo = new SurfaceScaleInfo();
            InitThread();
        }
    }

    /**
     * The listener is removed first so no surface callback posts to a quitting thread. MSG_QUIT
     * ends the looper, and run()'s finally block runs DeInitEGL and then notifies mQuitLock, which
     * ends this wait early. mThread is cleared only when the thread was ready, and isReleased
     * reports exactly that.
     */
    public void release() {
        setSurfaceTextureListener(null);
        if(mReady.get()){
            synchronized (mQuitLock) {
                try {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_QUIT));
                    mQuitLock.wait(500);
                    YMFLog.info(this, "[Render]YCustomGLTextrueViewHighEGL Quit");
                } catch (Throwable throwable) {
                    YMFLog.error(this, "[Render]YCustomGLTextrueViewHighEGL Quit throwable "+throwable.getMessage());
                }
            }
            mThread = null;
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * Stores the angle and orientation type on the render thread, where updateDisplayRegion turns
     * them into a texture rotation and redraws.
     */
    public void setOrientation(OrientationType orientationType, int rotateAngle, boolean adjustImmediately) {
        if(mReady.get()) {
            // arg1 carries the angle and arg2 the adjust flag. The handler reads only arg1 and obj.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ORIENTATION, rotateAngle, adjustImmediately ? 1 : 0, orientationType));
        }
    }

    public void onParentSizeChanged(int width, int height) {
        //Do nothing
    }

    /**
     * True only after init-less construction has been undone by release(), or before the first
     * InitThread.
     */
    public boolean isReleased() {
        return (mThread == null);
    }

    /**
     * Called by VsyncRelay; posting moves the frame work onto the render thread, with the
     * timestamp boxed as a Long in obj.
     */
    public void OnVsyncArrived(long frameTimeNanos){
        if(mReady.get()) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_VSYNC_ARRIVED, frameTimeNanos));
        }
    }

    /**
     * Render-thread display settings; defaults are AspectFit, Normal orientation and no rotation
     * until set.
     */
    private static class SurfaceScaleInfo {
        public View videoView;
        public Surface surface;
        public int width=64;
        public int height=64;
        public int parentWidth=64;
        public int parentHeight=64;
        public int rotateAngle=0;
        public OrientationType orientationType = OrientationType.Normal;
        public VideoConstant.ScaleMode scaleMode=VideoConstant.ScaleMode.AspectFit;
    }

    /**
     * Shared between the calling thread and the render thread; width, height and pixelBuffer mean
     * anything only when isSuccess is true.
     */
    private static class ScreenShotInfo {
        public boolean isSuccess;
        public int width;
        public int height;
        public Buffer pixelBuffer;
    }

    private static class StreamInfo {
        public long userGroupId;
        public long streamId;
    }

    /**
     * Posts created and then changed; the handler runs them in order, so the window surface exists
     * before the size is applied and the first redraw happens. Each callback wraps the
     * SurfaceTexture in a new Surface object.
     */
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        YMFLog.info(TAG, "[Render]SurfaceTexture created");
        Surface surface = new Surface(surfaceTexture);
        if(mReady.get()) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SURFACE_CREATED, surface));
            mHandler.sendMessage( mHandler.obtainMessage(MSG_SURFACE_CHANGED, width, height, surface) );
        }
    }

    /**
     * Posts the new size, which recomputes the viewport and redraws on the render thread.
     */
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        YMFLog.info(TAG, "[Render]SurfaceTexture changed width height " + width +" "+ height );
        Surface surface = new Surface(surfaceTexture);
        if(mReady.get()) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SURFACE_CHANGED, width, height, surface));
        }
    }

    /**
     * Always returns true, so TextureView releases the SurfaceTexture once this returns.
     */
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        YMFLog.info(TAG, "[Render]SurfaceTexture destroyed");
        Surface surface = new Surface(surfaceTexture);
        if(mReady.get()) {
            // Returning true lets TextureView release the SurfaceTexture, so this waits (500 ms at
            // most) for the render thread to tear down its window surface on it first.
            synchronized (mSurfaceDestroyLock) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SURFACE_DESTROYED,surface));
                try {
                    mSurfaceDestroyLock.wait(500);
                } catch (Throwable throwable) {
                    YMFLog.error(this, "[Render]YCustomGLTextrueViewHighEGL surface destroyed throwable "+throwable.getMessage());
                }
            }
        }
        return true;
    }

    /**
     * Each update asks the render thread to draw the last uploaded textures again; nothing is
     * drawn before the first upload.
     */
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        Surface surface = new Surface(surfaceTexture);
        if(mReady.get()) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SURFACE_REDRAWNEEDED,surface));
        }

    }
    /**
     * Holds the view weakly, so queued messages do not keep it alive; once the view is collected,
     * every message except MSG_QUIT is ignored.
     */
    private static class RenderHandler extends Handler{
        private WeakReference<YCustomGLTextrueViewHighEGL> mWeakView;
        public RenderHandler(YCustomGLTextrueViewHighEGL view){
            mWeakView = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message message) {
            int messageId = message.what;
            // Checked first so the thread can quit even after the view is gone; quitting the
            // looper makes Looper.loop() in run() return, which leads to DeInitEGL, and pending
            // messages are discarded.
            if(MSG_QUIT == messageId){
                Looper looper = Looper.myLooper();
                if( null != looper )
                {
                    looper.quit();
                    removeCallbacksAndMessages(null);
                }
                return;
            }

            final YCustomGLTextrueViewHighEGL customGLVideoView = mWeakView.get();
            if (customGLVideoView == null) {
                YMFLog.warn(TAG, "[Render]YCustomGLTextrueViewHighEGL RenderHandler.handleMessage: hardDecodeWay is null");
                return;
            }

            switch (messageId){

                case MSG_SURFACE_REDRAWNEEDED:
                    customGLVideoView.handleSurfaceRedrawNeeded((Surface)message.obj);
                    break;
                case MSG_SURFACE_CREATED:
                    customGLVideoView.handleSurfaceCreated((Surface)message.obj);
                    break;
                case MSG_SURFACE_CHANGED:
                    customGLVideoView.handleSurfaceChanged((Surface)message.obj,message.arg1,message.arg2);
                    break;
                case MSG_SURFACE_DESTROYED:
                    customGLVideoView.handleSurfaceDestroyed((Surface)message.obj);
                    break;
                case MSG_SET_SCALEMODE:
                    customGLVideoView.handleSetScaleMode((VideoConstant.ScaleMode)message.obj);
                    break;
                case MSG_GET_SCREENSHOT:
                    customGLVideoView.handleGetScreenShot((ScreenShotInfo)message.obj);
                    break;
                case MSG_SET_PLAYLISTENER:
                    customGLVideoView.handleSetPlayListner((PlayNotify.PlayListner)message.obj);
                    break;
                case MSG_LINKTOSTREAM:
                    StreamInfo streamInfo = (StreamInfo)message.obj;
                    customGLVideoView.handleLinktoStream(streamInfo.userGroupId, streamInfo.streamId);
                    break;
                case MSG_UNLINKTOSTREAM:
                    StreamInfo unlinkStreamInfo = (StreamInfo)message.obj;
                    customGLVideoView.handleUnlinktoStream(unlinkStreamInfo.userGroupId, unlinkStreamInfo.streamId);
                    break;
                case MSG_SET_ORIENTATION:
                    customGLVideoView.handleSetOrientation(message.arg1,(OrientationType)message.obj);
                    break;
                case MSG_VSYNC_ARRIVED:
                    customGLVideoView.handleOnVsyncArrived((Long) message.obj);
                    break;

                case MSG_SETVIDEINFOCALLBACK:
                    customGLVideoView.handleSetVideoInfoCallback((IVideoInfoCallback)message.obj);
                default:
                    break;
            }
        }
    }

    /**
     * Looper.prepare must come before the handler is built, because a Handler binds to the current
     * thread's looper. EGL is initialised before mReady is set, so no posted message is handled
     * without a current context. Whether the loop ends normally or throws, the finally block tears
     * down EGL and wakes release().
     */
    @Override
    public void run() {
        try{
            Looper.prepare();
            mHandler = new RenderHandler(this);

            //Surface related
            InitEGL();

            //Thread related
            mReady.set(true);
            YMFLog.info(this, "[Render]YCustomGLTextrueViewHighEGL construct done GLThread");
            synchronized (mStartLock) {
                mStartLock.notifyAll();
            }

            Looper.loop();
            mReady.set(false);
        }
        catch (Throwable throwable)
        {
            YMFLog.error(this, "[Render]YCustomGLTextrueViewHighEGL end looper throwable "+throwable.getMessage());
        }
        finally {
            YMFLog.info(this, "[Render]YCustomGLTextrueViewHighEGL end GLThread");
            try{
                DeInitEGL();
            }
            catch (Throwable throwable)
            {
                YMFLog.error(this,"[Render]YCustomGLTextrueViewHighEGL DeInitEGL throwable "+throwable.getMessage());
            }

            synchronized (mQuitLock) {
                mQuitLock.notifyAll();
            }
        }
    }

    /**
     * Queues one event and flushes the whole batch when the pts gap from the oldest queued event
     * reaches 500, when 15 are queued, or while no frame has been rendered yet. Example: with pts
     * 1000, 1040, 1080 and so on, the call with pts 1520 has a gap of 520 and flushes 14 events.
     * Before the first render every call flushes, because mFirstFrameRendered is set only later in
     * handleVsync.
     */
    private void onVideoRenderNotify(long userGroupId, long streamId, long pts, long renderTimeStamp, long decodeStamp)
    {
        if(mVideoRenderNotifys == null)
            return ;
        mVideoRenderNotifys.add(new VideoRenderNotify(userGroupId, streamId, pts, renderTimeStamp, decodeStamp));
        long firstPts = 0;
        // The loop reads only the first element, the oldest queued event.
        for(VideoRenderNotify notify : mVideoRenderNotifys){
            firstPts = notify.mPts;
            break;
        }

        if(pts-firstPts >= kNotifyTimeGap || mVideoRenderNotifys.size()>=kNofifySizeGap || !mFirstFrameRendered)
        {
            if(!mFirstFrameRendered){
                YMFLog.info(TAG, "first frame finish decode,onVideoRenderNotify");
            }
            YYVideoLibMgr.instance().onVideoRenderNotify(mVideoRenderNotifys);
            mVideoRenderNotifys.clear();
        }
    }
    /**
     * Flush thresholds for onVideoRenderNotify: a pts gap and a batch size.
     */
    static final long kNotifyTimeGap = 500L;
    static final int kNofifySizeGap = 15;
    /**
     * Vsync counter state for the periodic debug log; vsyncT starts at 0, so the first vsync logs
     * at once.
     */
    long vsyncT = 0;
    long vsyncCnt = 0;
    /**
     * Counts vsyncs and logs the count once more than 6000 ms have passed, then renders through
     * handleVsync.
     */
    public void handleOnVsyncArrived(long frameTimeNanos){
        vsyncCnt ++;
        long now = System.currentTimeMillis();
        if(now-vsyncT >6000){
            vsyncT = now;
            YMFLog.debug(this,"[Render]YCustomGLTextrueViewHighEGL vsync count in 6 seconds " + vsyncCnt);
            vsyncCnt = 0;
        }
        handleVsync(frameTimeNanos);
    }

    /**
     * The per-vsync frame path. A frame is uploaded and drawn only when the buffer holds one and
     * reports it as new. A non-null but unchanged frame does nothing, so the screen keeps its last
     * image. A null frame only counts an error.
     */
    private void handleVsync(long frameTimeNanos){
        if (mStopRender) {
            YMFLog.error(this, "YCustomGLTextrueViewHighEGLHighEGL Render stopped ...");
            return;
        }

        // hasFrame is read before getFrame so the change flag belongs to the frame about to be
        // drawn; setFrameRendered further down clears it.
        boolean frameChanged = mFrameBuffer.hasFrame();
        ByteBuffer frame = mFrameBuffer.getFrame();
        int pts = mFrameBuffer.getCurFramePts();

        if(null != frame && frameChanged) {
            StateMonitor.NotifyPts(mStreamId, pts);

            ViewLiveStatManager.getInstace().reportFrameEvent(0);
            // Post-increment, so logs appear at counts 1, 501, 1001 and so on. The mVideoDataCnt==1
            // checks below match only the first drawn frame.
            if(mVideoDataCnt++ % VIDEO_DATA_LOG == 0) {
                YMFLog.info(this, "[Decoder]YCustomGLTextrueViewHighEGL handleVsync frame count " + mVideoDataCnt);
            }
            // Updated on each drawn frame until mFirstFrameRendered is set at the end of this same
            // call, so the first-frame cost logged below covers upload, draw and swap of that
            // frame.
            if(!mFirstFrameRendered)
                mFirstFrameTs = System.currentTimeMillis();
            onVideoRenderNotify(mUserGroupId,mStreamId,pts,TimeUtil.getTickCountLong(), mFrameBuffer.getLastDecodeTimeStamp());

            // Any change in visible width, height or stride rebuilds mSrcTransform and copies it
            // to mTransform. updateDisplayRegion may then replace mTransform with a rotated
            // version.
            if ((mImageWidth != mFrameBuffer.getPixWidth())||(mImageHeight != mFrameBuffer.getHeight())||(mImageStrideWidth != mFrameBuffer.getWidth())) {
                //if image size changed
                mImageWidth = mFrameBuffer.getPixWidth();
                mImageHeight = mFrameBuffer.getHeight();
                mImageStrideWidth = mFrameBuffer.getWidth();
                // frameHeight is the image height itself, so only the width is cropped for stride,
                // while (h - 1) / h trims the last row.
                mSrcTransform = calcSrcTransform(mImageWidth, mImageHeight, mImageStrideWidth,mImageHeight);
                System.arraycopy(mSrcTransform, 0, mTransform, 0, 16);
                //Update video size here
                mVideoSizes.mVideoWidth = mImageWidth;
                mVideoSizes.mVideoHeight = mImageHeight;
                updateDisplayRegion();
                if(mVideoInfoCallback != null) {

                    mVideoInfoCallback.onUpdateVideoSizeChanged(mStreamId, mImageWidth, mImageHeight);
                }
            }

            if(mVideoDataCnt==1) {
                ViewLiveStatManager.getInstace().notifyEventTime(2, 3, new ViewLiveStatManager.StatVideoHeaderInfo(mImageStrideWidth, mImageHeight));
            }

            // position() moves the shared buffer to each plane's offset and returns it, so each
            // upload reads from the start of its plane; U and V use the same chroma size.
            loadDataToTexture(mYChannel,frame.position(mFrameBuffer.getOffsetY()) , mFrameBuffer.getWidthY(), mFrameBuffer.getHeightY());
            loadDataToTexture(mUChannel,frame.position(mFrameBuffer.getOffsetU()),  mFrameBuffer.getWidthUV(), mFrameBuffer.getHeightUV());
            loadDataToTexture(mVChannel,frame.position(mFrameBuffer.getOffsetV()),  mFrameBuffer.getWidthUV(), mFrameBuffer.getHeightUV());

            mIsImageLoaded = true;
            drawCurrentFrame();
            // Marked after drawing so hasFrame reports false until the buffer receives a newer
            // frame.
            mFrameBuffer.setFrameRendered();
            ViewLiveStatManager.getInstace().reportFrameEvent(1);
            if(mVideoDataCnt==1) {
                ViewLiveStatManager.getInstace().notifyEventTime(3, 3);

            }



            //report coefficient of variation of render interval
            long currentTs = System.currentTimeMillis();
            if(mSmoothnessCounter.RenderOneFrame(mStreamId,currentTs)){
                double coef = mSmoothnessCounter.ComputeCoefficientOfVariationAndReset();
                YYVideoLibMgr.instance().onCoefficientOfVariationOfRenderInterval(
                        mUserGroupId,
                        mStreamId,
                        mSmoothnessCounter.GetIntervalMilliTs(),
                        coef
                );
            }

            // mFrames starts at -1, so it is 0 when the first frame is reported to
            // onFirstFrameRenderNotify.
            mFrames++;
            if(!mFirstFrameRendered) {
                YMFLog.info(this, "[Decoder][fastVideo]YCustomGLTextrueViewHighEGLHighEGL handleVsync notify first frame out, cost = " + (currentTs - mFirstFrameTs));
                YYVideoLibMgr.instance().onFirstFrameRenderNotify(mUserGroupId, mStreamId, currentTs, currentTs - mFirstFrameTs, mFrames);
                StateMonitor.instance().NotifyFirstFrameRendered(mStreamId, TimeUtil.getTickCount());
                mFirstFrameRendered = true;
            }
            // Frames are counted per window of at least 1000 ms of tick time; the first drawn
            // frame starts the window. Example: 25 frames drawn with the last one 1000 ms after
            // the start reports 25 and restarts the count.
            mRenderCnt++;
            mCurTime = TimeUtil.getTickCountLong();//ms
            if(mLastTime == 0) {
                mLastTime = mCurTime;
            }

            if(mCurTime - mLastTime >= 1000) {
                StateMonitor.instance().NotifyRenderFrameRate(mStreamId, mRenderCnt);
                mLastTime = mCurTime;
                mRenderCnt = 0;
            }
        }
        else
        {
            // Post-increment again, so failures are logged at counts 1, 501, 1001 and so on.
            if(frame == null){
                ViewLiveStatManager.getInstace().reportDecError(0);
                if(mRenderFailCnt++ % VIDEO_DATA_LOG == 0) {
                    YMFLog.info(this, "[Decoder]YCustomGLTextrueViewHighEGL handleVsync failed, frameChanged:"+frameChanged+", count " + mRenderFailCnt);
                }
            }
        }
    }

    /**
     * Render-thread counters and flags; mFirstFrameRendered and mFirstFrameSeeFlag are never reset
     * in this class, so first-frame notices fire once per view, not once per stream.
     */
    private long mVideoDataCnt = 0;
    private static final int VIDEO_DATA_LOG = 500;
    private long mRenderFailCnt = 0;
    private VRLibrary mVRLibrary;
    private boolean mIsVrStream = false;
    private boolean mStopRender = false;
    private boolean mFirstFrameRendered = false;
    private long mFirstFrameTs = 0;//ms
    private int mFrames = -1;

    private int mRenderCnt = 0;
    private long mCurTime = 0;
    private long mLastTime = 0;

    /**
     * Held around every use or teardown of the window surface, all on the render thread.
     * getHoldCount counts holds by the current thread only. tryLockSurfaceDestoryLock therefore
     * takes the lock only if this thread does not hold it, so nested calls never stack holds, and
     * tryUnlockSurfaceDestroyLock drops every hold this thread has.
     */
    private ReentrantLock mSurfaceDestoryedLock = new ReentrantLock(/*fair*/true);

    private void tryLockSurfaceDestoryLock(){
        if(mSurfaceDestoryedLock.getHoldCount() ==0)
            mSurfaceDestoryedLock.lock();
    }

    private void tryUnlockSurfaceDestroyLock(){

        try {
            while (mSurfaceDestoryedLock.getHoldCount() != 0) {

                mSurfaceDestoryedLock.unlock();
            }
        }catch (IllegalMonitorStateException e){
            YMFLog.warn(TAG, "tryUnlockSurfaceDestroyLock more than once");
        }

    }

    /**
     * Each plane is its own GL_LUMINANCE texture, one byte per texel. If the size matches the
     * recorded storage, glTexSubImage2D updates it in place; otherwise glTexImage2D reallocates it
     * and the new size is recorded, so the first frame and every size change reallocate.
     */
    private void loadDataToTexture(TexturePack texturePack, Buffer data, int width, int height) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texturePack.textureId);
        //Since the image size maybe changed in the live streaming, make sure it is texture size is large enough to hold the image
        if((texturePack.width==width) &&(texturePack.height==height)){
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, data);
        }else {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, data);
            texturePack.height = height;
            texturePack.width = width;
        }
    }
    //This function enlarges the image a bit for stride corner
    private float[] calcSrcTransform(int imageWidth, int imageHeight, int frameWidth, int frameHeight){
        float[] m = new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        --imageWidth;
        --imageHeight;
        Matrix.scaleM(m,0,1.0f*imageWidth/frameWidth, 1.0f*imageHeight/frameHeight,1);
        //Video up-down reversed
        Matrix.rotateM(m,0,180,1.0f,0,0);
        Matrix.translateM(m,0,0,-1.0f,0);
        return m;
    }

    /**
     * Holds the surface lock for the whole draw and draws only with a window surface and an
     * uploaded image. Clearing to black fills the area outside the viewport that
     * updateDisplayRegion computed. If any draw or swap step throws, the window surface is torn
     * down as if destroyed, and vsync stops, so nothing more is drawn until a new surface arrives.
     */
    private void drawCurrentFrame(){
        tryLockSurfaceDestoryLock();
        if (mVideoWindowSurface != null && mIsImageLoaded) {
            try
            {
                //Play notify
                if (mPlayNotify != null) {
                    mPlayNotify.DrawNotify();
                }

                if (!mFirstFrameSeeFlag) {
                    YYVideoLibMgr.instance().onFirstFrameSeeNotify(mUserGroupId, mStreamId, System.currentTimeMillis() - mFirstFrameTs);
                    mFirstFrameSeeFlag = true;
                }
                if(mVideoInfoCallback != null){
                    mVideoInfoCallback.onUpdatePts(mStreamId,mFrameBuffer.getCurFramePts());
                }
                //Common GLES
                GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                GLES20.glViewport(mVideoSizes.mViewX, mVideoSizes.mViewY, mVideoSizes.mViewWidth, mVideoSizes.mViewHeight);
                //Draw
                if(!mIsVrStream){
                    mVideoScreen.drawFrame(mYChannel.textureId, mUChannel.textureId, mVChannel.textureId, mTransform); // texture object may be 0x0 if not ready.
                }
                else{
                    mVRLibrary.drawFrame(-1, mTransform, mYChannel.textureId, mUChannel.textureId, mVChannel.textureId);
                }

                mVideoWindowSurface.swapBuffers();
            }
            catch (Throwable throwable)
            {
                YMFLog.error(this, throwable.getMessage());
                // Released first so handleSurfaceDestroyed can take the lock fresh, with a single
                // hold.
                tryUnlockSurfaceDestroyLock();
                //Simulate surface destroyed
                handleSurfaceDestroyed(mSurfaceScaleInfo.surface);
            }
        }
        tryUnlockSurfaceDestroyLock();
    }

    /**
     * The EGL context and a small offscreen surface are made current first, because creating the
     * YUV program, VRLibrary state and textures needs a current context. The starting transform is
     * only the vertical flip, with no stride cropping until the first frame's size is known.
     */
    private void InitEGL(){
        //Common GLES
        mEglCore = new EglCore();//Every GL thread has only one EGLContext
        //Create a offscreen surface and make it to current
        mEnvSurface = mEglCore.createOffscreenSurface(320, 240);
        mEglCore.makeCurrent(mEnvSurface);

        //Draw related
        mVideoScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_YUV));
        mVRLibrary = new VRLibrary(getContext().getApplicationContext());
        mVRLibrary.initLibrary(false);

        //Source or initial transform for video frame
        mSrcTransform = new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        Matrix.rotateM(mSrcTransform,0,180,1.0f,0,0);
        Matrix.translateM(mSrcTransform,0,0,-1.0f,0);
        mTransform = new float[16];
        System.arraycopy(mSrcTransform, 0, mTransform, 0, 16);
        mYChannel = new TexturePack();
        mYChannel.textureId = genTexture();
        mUChannel = new TexturePack();
        mUChannel.textureId = genTexture();
        mVChannel = new TexturePack();
        mVChannel.textureId = genTexture();

        mFrameBuffer = new YYRenderFrameBuffer(true);

        mPlayNotify = new PlayNotify();
        mPlayNotify.Init();

        mVideoRenderNotifys.clear();
    }

    /**
     * Linear filtering without mipmaps and clamp-to-edge wrapping are what OpenGL ES 2.0 requires
     * for textures whose sides are not powers of two, as video planes usually are.
     */
    private int genTexture(){
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /**
     * Resets the pack to -1, so a second call on the same pack does nothing.
     */
    private void releaseTexture(TexturePack texturePack){
        if(texturePack.textureId >= 0){
            int[] textures = new int[1];
            textures[0] = texturePack.textureId;
            GLES20.glDeleteTextures(1, textures, 0);
            texturePack.textureId = -1;
            texturePack.width = -1;
            texturePack.height = -1;
        }
    }

    private boolean mFirstFrameSeeFlag = false;
    /**
     * Runs on the render thread from run()'s finally block. The textures, program and VR state are
     * released while a surface is still current. The window surface is released next, then the
     * offscreen surface after making nothing current, and the EglCore last. Setting
     * mSurfaceScaleInfo to null makes updateDisplayRegion a no-op until init() recreates it.
     */
    private void DeInitEGL(){
        YMFLog.info(this,"[Render]YCustomGLTextrueViewHighEGL DeInitEGL");
        VsyncRelay.getInstance().UnRegisterVsyncNotifier(this);
        tryLockSurfaceDestoryLock();

        if (mFrameBuffer != null) {
            mFrameBuffer.release();
        }
        if(mPlayNotify!=null){
            mPlayNotify.Release();
            mPlayNotify=null;
        }
        if (mSurfaceScaleInfo != null) {
            mSurfaceScaleInfo.videoView = null;
            mSurfaceScaleInfo.surface = null;
            mSurfaceScaleInfo=null;
        }
        if(mYChannel!=null){
            releaseTexture(mYChannel);
        }
        if(mUChannel!=null){
            releaseTexture(mUChannel);
        }
        if(mVChannel!=null){
            releaseTexture(mVChannel);
        }
        if(mVideoScreen!=null){
            mVideoScreen.release(true);
            mVideoScreen=null;
        }
        if(mVRLibrary!= null){
            mVRLibrary.destroyLibrary();
        }
        if(mVideoWindowSurface!=null){
            mVideoWindowSurface.release();
            mVideoWindowSurface=null;
        }
        if(mEnvSurface!=null){
            mEglCore.makeNothingCurrent();
            mEglCore.releaseSurface(mEnvSurface);
            mEnvSurface=null;
        }
        tryUnlockSurfaceDestroyLock();
        if(mEglCore!=null){
            mEglCore.release();
            mEglCore=null;
        }
    }

    /**
     * The texture is rotated when the orientation type is Force, or when it is Auto and the video
     * and surface differ in being portrait or landscape. Example: a 1280x720 video on a 720x1280
     * surface with Auto and angle 90 fits as 720x1280, swapped, and is rotated 90 degrees about
     * the texture centre (0.5, 0.5) on top of mSrcTransform. Otherwise the plain source transform
     * is used.
     */
    private void updateDisplayRegion(){
        if(mSurfaceScaleInfo == null)
        {
            return;
        }

        VideoSizeUtils.Size size;
        if(mSurfaceScaleInfo.orientationType == OrientationType.Force
                || (mSurfaceScaleInfo.orientationType == OrientationType.Auto
                && (mVideoSizes.mVideoWidth<mVideoSizes.mVideoHeight) != (mVideoSizes.mVideoSurfaceWidth<mVideoSizes.mVideoSurfaceHeight))) {

            if (mSurfaceScaleInfo.rotateAngle == 0 || mSurfaceScaleInfo.rotateAngle == 180) {
                size = VideoSizeUtils.CalcFitSize(mVideoSizes.mVideoWidth, mVideoSizes.mVideoHeight, mVideoSizes.mVideoSurfaceWidth, mVideoSizes.mVideoSurfaceHeight, mSurfaceScaleInfo.scaleMode);
            } else {
                size = VideoSizeUtils.CalcFitSize(mVideoSizes.mVideoHeight, mVideoSizes.mVideoWidth, mVideoSizes.mVideoSurfaceWidth, mVideoSizes.mVideoSurfaceHeight, mSurfaceScaleInfo.scaleMode);
            }

            // This translateM form reads mSrcTransform and writes the result to mTransform, so
            // rotations never build up across calls.
            Matrix.translateM(mTransform, 0, mSrcTransform, 0, 0.5F, 0.5F, 0.0F);
            Matrix.rotateM(mTransform, 0, mSurfaceScaleInfo.rotateAngle, 0.0F, 0.0F, 1.0F);
            Matrix.translateM(mTransform, 0, -0.5F, -0.5F, 0.0F);
        }else {
            size = VideoSizeUtils.CalcFitSize(mVideoSizes.mVideoWidth, mVideoSizes.mVideoHeight, mVideoSizes.mVideoSurfaceWidth, mVideoSizes.mVideoSurfaceHeight, mSurfaceScaleInfo.scaleMode);
            System.arraycopy(mSrcTransform, 0, mTransform, 0, 16);
        }
        mVideoSizes.mViewX = size.x;
        mVideoSizes.mViewY = size.y;
        mVideoSizes.mViewWidth = size.width;
        mVideoSizes.mViewHeight = size.height;

        mVideoViewInfo.viewX = mVideoSizes.mViewX ;
        mVideoViewInfo.viewY = mVideoSizes.mViewY ;
        mVideoViewInfo.width = mVideoSizes.mViewWidth;
        mVideoViewInfo.height = mVideoSizes.mViewHeight;


    }

    /**
     * Draws the last uploaded textures again into the current window surface.
     */
    private void handleSurfaceRedrawNeeded(Surface surface){
        drawCurrentFrame();
    }

    /**
     * An existing window surface is released only after the offscreen surface is made current, so
     * the context never has a released surface current. Vsync is registered only here, so frames
     * flow only once a surface has been created.
     */
    private void handleSurfaceCreated(Surface surface){
        tryLockSurfaceDestoryLock();
        if(mVideoWindowSurface!=null){
            mEglCore.makeCurrent(mEnvSurface);
            mVideoWindowSurface.release();
            mVideoWindowSurface=null;
        }
        try {
            mSurfaceScaleInfo.surface=surface;
            mVideoWindowSurface=new WindowSurface(mEglCore, mSurfaceScaleInfo.surface, false);
            mVideoWindowSurface.makeCurrent();
        } catch (Throwable throwable) {
            tryUnlockSurfaceDestroyLock();
            YMFLog.error(this, "[Render]YCustomGLVideoView handleSurfaceCreated throwable "+throwable.getMessage());
        }
        tryUnlockSurfaceDestroyLock();
        mSmoothnessCounter.ResetToInitialState();
        VsyncRelay.getInstance().RegisterVsyncNotifier(this);
    }

    /**
     * Stores the surface size, which updateDisplayRegion needs for fitting, updates the VR
     * viewport and redraws at the new size.
     */
    private void handleSurfaceChanged(Surface surface, int width, int height){
        mVideoSizes.mVideoSurfaceWidth = width;
        mVideoSizes.mVideoSurfaceHeight = height;
        if(mVRLibrary != null) {
            mVRLibrary.updateViewport(mVideoSizes.mVideoSurfaceWidth, mVideoSizes.mVideoSurfaceHeight);
        }
        updateDisplayRegion();
        drawCurrentFrame();
    }

    /**
     * Vsync is unregistered before the window surface is released, so no later vsync tries to
     * draw. It also runs from drawCurrentFrame after a draw failure, where its notify finds no
     * waiter and has no effect.
     */
    private void handleSurfaceDestroyed(Surface surface){
        VsyncRelay.getInstance().UnRegisterVsyncNotifier(this);
        tryLockSurfaceDestoryLock();

        if(mVideoWindowSurface!=null){
            mEglCore.makeCurrent(mEnvSurface);
            mVideoWindowSurface.release();
            mVideoWindowSurface=null;
        }
        if(mSurfaceScaleInfo != null)
        {
            mSurfaceScaleInfo.videoView = null;
            mSurfaceScaleInfo.surface = null;
        }
        tryUnlockSurfaceDestroyLock();
        synchronized (mSurfaceDestroyLock){
            mSurfaceDestroyLock.notifyAll();
        }
    }

    private void handleSetScaleMode(VideoConstant.ScaleMode scaleMode){
        mSurfaceScaleInfo.scaleMode=scaleMode;
        updateDisplayRegion();
        drawCurrentFrame();
    }

    /**
     * mScreenShotLock is notified on every path, including failure, so the waiting caller wakes at
     * once and sees isSuccess as false.
     */
    private void handleGetScreenShot(ScreenShotInfo screenShotInfo){
        try {
            screenShotInfo.isSuccess=false;
            YYRenderFrameBuffer.RGB565ImageWithNoPadding img = new YYRenderFrameBuffer.RGB565ImageWithNoPadding();
            if (mFrameBuffer.GetCurrentPictureDataRGB565(img)) {
                screenShotInfo.width = img.mWidth;
                screenShotInfo.height = img.mHeight;
                screenShotInfo.pixelBuffer = ByteBuffer.wrap(img.mData);
                screenShotInfo.isSuccess=true;
            }
        }catch (Throwable throwable)
        {
            YMFLog.error(this, "[Render]YCustomGLTextrueViewHighEGL handleGetScreenShot throwable "+throwable.getMessage());
        }

        synchronized (mScreenShotLock){
            mScreenShotLock.notifyAll();
        }
    }

    /**
     * mPlayNotify exists from InitEGL until DeInitEGL, the only span in which this handler runs.
     */
    private void handleSetPlayListner(PlayNotify.PlayListner playListner){

        mPlayNotify.setPlayListner(playListner);
    }

    /**
     * The stored ids are used for statistics and by the no-argument unLinkFromStream;
     * EndPlay(false) runs before the new ids are set.
     */
    private void handleLinktoStream(long userGroupId, long streamId){
        //linkToStream
        mUserGroupId = userGroupId;
        mStreamId = streamId;
        mFrameBuffer.linkToStream(userGroupId,streamId);
        mPlayNotify.EndPlay(false);
        mPlayNotify.setVideoIds(userGroupId, streamId);

    }

    /**
     * Clears the stream's pts in StateMonitor before unlinking the frame buffer.
     */
    private void handleUnlinktoStream(long userGroupId, long streamId){
        StateMonitor.NotifyClearPts(streamId);
        mFrameBuffer.unLinkFromStream(userGroupId,streamId);
        if(mPlayNotify != null) {
            mPlayNotify.EndPlay(true);
        }
    }

    /**
     * The angle takes effect through updateDisplayRegion, and the view is redrawn at once.
     */
    private void handleSetOrientation(int rotateAngle, OrientationType orientationType){
        mSurfaceScaleInfo.rotateAngle=rotateAngle;
        mSurfaceScaleInfo.orientationType = orientationType;
        updateDisplayRegion();
        drawCurrentFrame();
    }

    /**
     * The callback is invoked on the render thread, from handleVsync and drawCurrentFrame.
     */
    public void handleSetVideoInfoCallback(IVideoInfoCallback callback){
        mVideoInfoCallback = callback;
    }
    @Override
    public void setVideoInfoCallback(IVideoInfoCallback iVideoInfoCallback) {
        if(mReady.get()) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SETVIDEINFOCALLBACK,iVideoInfoCallback));
        }
    }

    @Override
    public YspVideoViewInfo getVideoViewInfo(long streamid) {
        if(streamid == mStreamId  && mVideoViewInfo != null) {
            return mVideoViewInfo;
        }
        return null;
    }
}
