/*
 * Draws decoded video frames with OpenGL ES 2.0 on a GLSurfaceView render thread, taking each
 * frame from a YYRenderFrameBuffer and uploading it to a Monitor as RGB, RGB565 or YUV.
 * onSurfaceCreated tears down and rebuilds the shader, camera and monitor, and onSurfaceChanged
 * sizes the monitor and forces a repaint. onDrawFrame uploads only when the buffer has a new frame
 * or a repaint is pending, then redraws the monitor unless rendering is stopped. Along the way it
 * sends first-frame, frame-rate, smoothness and batched per-frame render events to statistics
 * singletons.
 */
package com.yy.videoplayer.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import com.yy.videoplayer.decoder.CatchError;
import com.yy.videoplayer.decoder.Monitor;
import com.yy.videoplayer.decoder.PlayNotify;
import com.yy.videoplayer.decoder.SmoothnessCounter;
import com.yy.videoplayer.decoder.StateMonitor;
import com.yy.videoplayer.decoder.VideoConstant;
import com.yy.videoplayer.decoder.VideoShader;
import com.yy.videoplayer.decoder.ViewLiveStatManager;
import com.yy.videoplayer.decoder.YYVideoLibMgr;
import com.yy.videoplayer.utils.TimeUtil;
import com.yy.videoplayer.utils.YMFLog;
import com.yy.videoplayer.videoview.YSpVideoView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// render should be run in openglthread.
// any interface who calls the method in frame buffer, should be run in openglthread context, or else gles call may fails.
public class GLVideoRender implements GLSurfaceView.Renderer {
    PlayNotify playNotify;
    VideoConstant.ScaleMode mScaleMode = VideoConstant.ScaleMode.AspectFit;
    YSpVideoView.OrientationType mOrientationType = YSpVideoView.OrientationType.Normal;
    int mRotateAngle = 0;
    /**
     * Kept across surface recreations and only reset in onSurfaceCreated.
     */
    private SmoothnessCounter mSmoothnessCounter = new SmoothnessCounter(5000);

    public GLVideoRender(PlayNotify notify, boolean GPUFormatConvert) {
        playNotify = notify;
        mFrameBuffer = new YYRenderFrameBuffer(GPUFormatConvert);
    }

    /**
     * Does the same as the constructor, swapping in a fresh frame buffer for the given notify
     * target.
     */
    public void init(PlayNotify notify, boolean GPUFormatConvert) {
        playNotify = notify;
        mFrameBuffer = new YYRenderFrameBuffer(GPUFormatConvert);
    }

    /**
     * Returns null when the buffer has no current picture; otherwise the unpadded RGB565 bytes are
     * copied straight into a bitmap of the same width and height.
     */
    public Bitmap getBitmap() {
        Bitmap bmp = null;

        YYRenderFrameBuffer.RGB565ImageWithNoPadding img = new YYRenderFrameBuffer.RGB565ImageWithNoPadding();
        if (!mFrameBuffer.GetCurrentPictureDataRGB565(img)) {
            return null;
        }
        bmp = Bitmap.createBitmap(img.mWidth, img.mHeight,
                Bitmap.Config.RGB_565);
        if (bmp != null) {
            bmp.copyPixelsFromBuffer(ByteBuffer.wrap(img.mData));
        } else {
            YMFLog.error(this, " Bitmap.createBitmap failed!");
        }

        return bmp;
    }

    public boolean setScaleMode(VideoConstant.ScaleMode scaleMode) {
        mScaleMode = scaleMode;
        return true;
    }


    public VideoConstant.ScaleMode getScaleMode() {
        return mScaleMode;
    }

    /**
     * Values are stored so onSurfaceChanged can reapply them to a newly built monitor; mMonitor is
     * null before the first surface and after destroy, hence the check.
     */
    public void setOrientation(YSpVideoView.OrientationType orientationType, int rotateAngle, boolean adjustImmediately) {
        mOrientationType = orientationType;
        mRotateAngle = rotateAngle;
        if (null != mMonitor) {
            mMonitor.setOrientation(orientationType, rotateAngle, adjustImmediately);
        }
    }

    /**
     * The ids are kept for the first-frame, render and statistics notifications sent from
     * onDrawFrame.
     */
    public void linkToStream(long userGroupId, long streamId) {
        mUserGroupId = userGroupId;
        mStreamId = streamId;
        mFrameBuffer.linkToStream(userGroupId, streamId);
    }

    /**
     * The stored ids are left unchanged here.
     */
    public void unLinkFromStream(long userGroupId, long streamId) {
        mFrameBuffer.unLinkFromStream(userGroupId, streamId);
    }

    public YYRenderFrameBuffer getRenderFrameBuffer() {
        return mFrameBuffer;
    }

    public void release() {
        mFrameBuffer.release();
    }

    /**
     * Renames only threads whose name starts with "GLThread", and only once, since later calls
     * find the name already equal to the target.
     */
    private void setThreadName() {
        Thread currThread = Thread.currentThread();
        String name = currThread.getName();
        String tname = "GLThread " + "YYSDKGLVideoRender" + " " + currThread.getId();
        if (name.startsWith("GLThread") && !name.equals(tname)) {
            currThread.setName(tname);
        }
    }

    // implementation of glsurfaceview.renderer
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        YMFLog.info("GLVideoRender", "[Render]surface created");
        setThreadName();

        // onSurfaceCreated can run again when the EGL context is recreated, so any previous
        // monitor and shader are dropped first; init then clears the mStopRender flag that destroy
        // sets.
        this.destroy();
        this.init();
        mSmoothnessCounter.ResetToInitialState();
    }

    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        YMFLog.info("GLVideoRender", "[Render]surface changed width height " + width + " " + height);

        mCamera.sharpFocusing(-1.0f, 1.0f);

        /**
         * 画布大小 等于宽x高的大小
         */
        mMonitor.setSize(width, height, mScaleMode);

        mMonitor.setOrientation(mOrientationType, mRotateAngle, true);

        // Forces the current frame to be uploaded on the next draw even if the buffer reports no
        // new frame, so the resized monitor gets a texture.
        mNeedRepaint = true;
    }

    public void stopRender() {
        YMFLog.info(this, " stopRender....");
        mStopRender = true;
    }

    public void onDrawFrame(GL10 gl10) {
        if (mStopRender) {
            YMFLog.info(this, " onDrawFrame has stopRender.");
            return;
        }
        GLES20.glClearColor(0, 0, 0, 1);              // set black as background
        GLES20.glClear(
                GLES20.GL_COLOR_BUFFER_BIT |
                GLES20.GL_DEPTH_BUFFER_BIT);

        boolean bChanged = mFrameBuffer.hasFrame();
        ByteBuffer frameData = mFrameBuffer.getFrame();
        // With a frame present, upload happens if the buffer changed or a repaint is pending; an
        // unchanged frame with no pending repaint skips upload but is still drawn by refresh
        // below.
        if (null != frameData && (bChanged || mNeedRepaint)) {
            // 如果frame不为空, 且有更新或者surface发生变化, 重新开始刷新
            ViewLiveStatManager.getInstace().reportFrameEvent(0);

            // Checked before the increment below, so the video header info is sent only for the
            // first uploaded frame.
            if(mVideoDataCnt == 0)
            {
                ViewLiveStatManager.StatVideoHeaderInfo statVideoHeaderInfo =
                        new ViewLiveStatManager.StatVideoHeaderInfo(
                                mFrameBuffer.getWidth(), mFrameBuffer.getHeight());
                ViewLiveStatManager.getInstace().notifyEventTime(2, 3, statVideoHeaderInfo);
            }
            // Post-increment logs on the 1st, 501st, 1001st uploaded frame and so on.
            if(mVideoDataCnt++ % VIDEO_DATA_LOG == 0) {
                YMFLog.info(this, "[Decoder]GLVideoRender onDrawFrame frame count " + mVideoDataCnt);
            }
            if(playNotify != null) {
                playNotify.DrawNotify();
            }

            // Latency is wall-clock now minus the buffer's first arrival time; the flag is never
            // reset, so this fires once per renderer even across surface recreations.
            if (!mFirstFrameSeeFlag) {
                YYVideoLibMgr.instance().onFirstFrameSeeNotify(mUserGroupId, mStreamId, (System.currentTimeMillis() - mFrameBuffer.mFirstFrameArrivedTime));
                mFirstFrameSeeFlag = true;
            }

            // 当前是丢帧解码，渲染不抖动，丢帧情况下不上报渲染
            if(!mFrameBuffer.getMissRenderFlag())
            {
                onVideoRenderNotify(mUserGroupId, mStreamId, mFrameBuffer.getCurFramePts(),
                        TimeUtil.getTickCountLong(), mFrameBuffer.getLastDecodeTimeStamp());
            }
            else
            {
                YMFLog.info(this, "[Decoder]YCustomGLVideoView getMissRenderFlag true pts : " + mFrameBuffer.getCurFramePts() + " decode:" + mFrameBuffer.getLastDecodeTimeStamp() + "/" + TimeUtil.getTickCountLong());
            }

            mNeedRepaint = false;
            // Must run after the shader exists, since it uses the shader's matrix handle.
            mCamera.pressShutter(mVideoShader.mMatrixHandle);

            int frameFormat = mFrameBuffer.getFrameFormat();
            mMonitor.setRenderFormat(mVideoShader.mFormat, frameFormat);
            mMonitor.updateRenderSizeIfNeed(mFrameBuffer.getWidth(), mFrameBuffer.getHeight(), mFrameBuffer.getPixWidth(), mScaleMode);
            // FORMAT_RGB is uploaded with the Y-plane size as bytes, and FORMAT_RGB565 as RGB565.
            // FORMAT_UNKNOWN uploads nothing, so the previous texture is drawn again.
            if (YYRenderFrameBuffer.FORMAT_RGB == frameFormat) {
                mMonitor.updateAsRGB(mFrameBuffer.getWidthY(), mFrameBuffer.getHeightY(), GLES20.GL_UNSIGNED_BYTE, frameData);
            } else if (YYRenderFrameBuffer.FORMAT_RGB565 == frameFormat) {
                mMonitor.updateAsRGB(mFrameBuffer.getWidth(), mFrameBuffer.getHeight(), GLES20.GL_UNSIGNED_SHORT_5_6_5, frameData);
            } else if (YYRenderFrameBuffer.FORMAT_UNKNOWN == frameFormat) {
                YMFLog.error("GLVideoRender", "UNKNOWN FRAME FORMAT");
            } else {
                mMonitor.updateAsYUV(mFrameBuffer);
            }

            ViewLiveStatManager.getInstace().reportFrameEvent(1);

            // The counter was already incremented above, so this is true only for the first
            // uploaded frame.
            if (mVideoDataCnt == 1)
            {
                StateMonitor.NotifyFirstFrameRendered(mStreamId, TimeUtil.getTickCount());
                ViewLiveStatManager.getInstace().notifyEventTime(3, 4);
            }

            long nowTimeMilli = System.currentTimeMillis();
            // When RenderOneFrame returns true the coefficient of variation of render intervals is
            // computed, the counter reset, and the result reported.
            if(mSmoothnessCounter.RenderOneFrame(mStreamId, nowTimeMilli)) {
                double coef = mSmoothnessCounter.ComputeCoefficientOfVariationAndReset();
                YYVideoLibMgr.instance().onCoefficientOfVariationOfRenderInterval(mUserGroupId, mStreamId, mSmoothnessCounter.GetIntervalMilliTs(), coef);
            }

            renderCnt++;
            mCurTime = TimeUtil.getTickCountLong();
            // The first rendered frame sets the baseline; after that, every window of at least
            // 1000 ticks reports the uploaded frames counted, e.g. 30 frames in 1000 ticks reports
            // 30.
            if (mLastTime == 0) {
                mLastTime = mCurTime;
            }
            if((mCurTime - mLastTime) >= 1000)
            {
                //只统计被渲染的帧
                StateMonitor.instance().NotifyRenderFrameRate(mStreamId, renderCnt);
                mLastTime = mCurTime;
                renderCnt = 0;
            }
        } else if (frameData == null) {
            ViewLiveStatManager.getInstace().reportDecError(0);
            if(mRenderFailCnt++ % VIDEO_DATA_LOG == 0) {
                YMFLog.info(this, "[Decoder]GLVideoRender onDrawFrame failed, frameChanged:"+bChanged+", count " + mRenderFailCnt);
            }
        }

        // Runs on every pass that is not stopped, redrawing the last uploaded texture when nothing
        // new was uploaded.
        mMonitor.refresh(mVideoShader.mPositionHandle, mVideoShader.mTextureHandle, mVideoShader.mSampleY, mVideoShader.mSampleU, mVideoShader.mSampleV);

        mFrameBuffer.setFrameRendered();

        CatchError.catchError("onDrawFrame");
    }

    private ArrayList<VideoRenderNotify> mVideoRenderNotifys = new ArrayList<VideoRenderNotify>();
    final static long kNotifyTimeGap = 500L;//毫秒
    final static int kNofifySizeGap = 15;//要通知的个数

    /**
     * Queues one entry per reported frame and flushes the whole batch when the current pts is at
     * least kNotifyTimeGap past the oldest queued pts, or when the queue holds kNofifySizeGap
     * entries. Example: oldest pts 1000 and current 1500 flushes; with pts 40 apart, the 15th
     * entry flushes first.
     */
    private void onVideoRenderNotify(long userGroupId, long streamId, long pts, long renderTimeStamp, long decodeStamp) {
        if (null == mVideoRenderNotifys) {
            return;
        }

        mVideoRenderNotifys.add(new VideoRenderNotify(userGroupId, streamId, pts, renderTimeStamp, decodeStamp));
        long startTime = 0;
        Iterator<VideoRenderNotify> iter = mVideoRenderNotifys.iterator();
        if (iter.hasNext()) {
            startTime = iter.next().mPts;
        } else {
            return;
        }
        if ((pts - startTime) >= kNotifyTimeGap || mVideoRenderNotifys.size() >= kNofifySizeGap) {
            YYVideoLibMgr.instance().onVideoRenderNotify(mVideoRenderNotifys);
            mVideoRenderNotifys.clear();
        }
    }

    /**
     * Needs a current GL context; the shader is built and made current first because the monitor
     * and camera use its state.
     */
    private void init() {
        GLES20.glClearColor(0, 0, 0, 1);              // set black as background
        mVideoShader = new VideoShader();
        mVideoShader.use();

		// 固定视点，视点为-Z轴方向.
		float near = 1.0f;
		float far = near * 2;
		mCamera = new Camera(1.0f, -1.0f, near, far, -near);
        // the monitor sits at z = near + eyeZ = 0
        mMonitor = new Monitor(mVideoShader.mPositionHandle, mVideoShader.mTextureHandle, 1.0f, -1.0f, 0.0f);
        mCamera.setUp();
        GLOESReport();
        mStopRender = false;
    }

    /**
     * Sets mStopRender so onDrawFrame returns early until init runs; the monitor is destroyed
     * before the shader because it needs the shader's handles.
     */
    private void destroy() {
        mStopRender = true;
        if (null != mMonitor) {
            mMonitor.destroy(mVideoShader.mPositionHandle, mVideoShader.mTextureHandle);
            mMonitor = null;
        }
        if (null != mVideoShader) {
            mVideoShader.destroy();
            mVideoShader = null;
        }
    }

    private Camera mCamera;
    private Monitor mMonitor;
    private VideoShader mVideoShader;
    private YYRenderFrameBuffer mFrameBuffer;
    /**
     * Set by onSurfaceChanged and cleared once a frame is uploaded.
     */
    private boolean mNeedRepaint = false;

    private void GLOESReport() {

    }

    private long mUserGroupId = 0L;
    private long mStreamId = 0L;
    private static final int VIDEO_DATA_LOG = 500;

    private long mVideoDataCnt = 0;
    private long mRenderFailCnt = 0;

    private int renderCnt = 0;
    private long mCurTime = 0;
    private long mLastTime = 0;

    private boolean mFirstFrameSeeFlag = false;
    //停止渲染的标志
    private boolean mStopRender = false;
    private final String mRenderName = "GLThread " + "YYSDKGLVideoRender";

    /**
     * Counts consecutive frames slower than both the expected frame interval and the minimum
     * interval, wrapping to zero after exceeding twice the frame rate. Example: fps 25 gives a 40
     * ms interval and a limit of 50 frames.
     */
    private class RenderSlowStatistics
    {
        private int mCount = 0;
        private int mCurrent = 0;
        private long mInterval = 0;
        private long mStart = 0;
        private long mMin = 50;

        // fps:期望的帧率
        // minInterval:绘制时间小于这个值将认为不是渲染慢
        public RenderSlowStatistics(int fps, long minInterval) {
            mInterval = 1000/fps;
            mCount = fps*2;
            mMin = minInterval;
        }

        public void start()
        {
            mStart = SystemClock.elapsedRealtime();
        }

        /**
         * Measures time since start; a slow frame increments the run and any fast frame resets it
         * to zero.
         */
        public void statistics()
        {
            long now = SystemClock.elapsedRealtime();
            long diff = now - mStart;

            if(diff > mInterval && diff >= mMin) {
                mCurrent++;
                if(mCurrent > mCount) {
                    mCurrent = 0;
                }
            } else {
                mCurrent = 0;
            }
        }
    }
}
