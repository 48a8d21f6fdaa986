package com.yy.videoplayer.decoder;

import android.graphics.Bitmap;
import android.opengl.EGLSurface;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.View;

import com.yy.videoplayer.decoder.gles_decoder.EglCore;
import com.yy.videoplayer.decoder.gles_decoder.FullFrameRect;
import com.yy.videoplayer.decoder.gles_decoder.Texture2dProgram;
import com.yy.videoplayer.decoder.gles_decoder.WindowSurface;
import com.yy.videoplayer.render.YYRenderFrameBuffer;
import com.yy.videoplayer.utils.YMFLog;
import com.yy.videoplayer.videoview.IVideoInfoCallback;
import com.yy.videoplayer.videoview.YSpVideoView;
import com.yy.videoplayer.videoview.YSpVideoView.OrientationType;
import com.yy.videoplayer.videoview.YspVideoViewInfo;
import com.yy.videoplayer.vr.VRLibrary;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import static android.opengl.GLES20.*;

/**
 * The decoder staff of one hard-decoded stream, kept by VideoDecoderCenterExt. A render context
 * linked to the stream takes its frames, and each is drawn onto the Surface a view handed over, on a
 * looper thread of the staff's own. Every public call but GetScreenShot and getVideoViewInfo posts a
 * message to that thread, so calls take effect in the order they were made.
 */
public class HardDecodeWay {
    private static final String TAG = "HardDecodeWay";

    private final long mStreamId;
    private final HandlerThread mThread;
    private final RenderHandler mHandler;
    private final YYRenderFrameBuffer mFrameBuffer;
    /**
     * Each lock is waited on by one caller and notified by the render thread in handleMessage's
     * finally.
     */
    private final Object mSurfaceDestroyLock = new Object();
    private final Object mQuitLock = new Object();

    /**
     * The fields below are touched only on the render thread, except mSurface and mViewVideoInfo.
     */
    private EglCore mEglCore;
    private EGLSurface mEnvSurface;
    private FullFrameRect mVideoScreen;
    private WindowSurface mVideoWindowSurface;
    private VRLibrary mVRLibrary;
    private final TexturePack mYChannel = new TexturePack();
    private final TexturePack mUChannel = new TexturePack();
    private final TexturePack mVChannel = new TexturePack();

    /**
     * The Surface drawn on, null while none is held; getVideoViewInfo reads it from other threads.
     */
    private volatile Surface mSurface;
    /**
     * The defaults of 64 hold until the first surface change.
     */
    private SurfaceScaleInfo mSurfaceScaleInfo = new SurfaceScaleInfo();

    private PlayNotify mPlayNotify;
    private IVideoInfoCallback mVideoInfoCallback;
    private boolean mIsVrStream = false;
    private boolean mIsImageLoaded = false;

    private int mImageWidth = 0;
    private int mImageHeight = 0;
    private int mImageStrideWidth = 0;
    /**
     * mSrcTransform follows the frame size; mTransform is that plus any turn, rebuilt by
     * updateDisplayRegion.
     */
    private float[] mSrcTransform = new float[16];
    private float[] mTransform = new float[16];

    /**
     * The drawn region in the surface and the pts of the picture in it.
     */
    private final YspVideoViewInfo mViewVideoInfo = new YspVideoViewInfo();

    public HardDecodeWay(long userGroupId, long streamId) {
        mStreamId = streamId;
        mThread = new HandlerThread("HardDecodeWay");
        mThread.start();
        mHandler = new RenderHandler(mThread.getLooper(), this);
        // Queued first, so GL is set up before any frame message is handled.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_INIT));

        // Linked after MSG_INIT is queued; the arrival callback only posts, so uploads run on the
        // render thread with the context current.
        mFrameBuffer = new YYRenderFrameBuffer(true);
        mFrameBuffer.setYUVFrameArriveCallback(new YYRenderFrameBuffer.newYUVFrameArrivedCallBack() {
            @Override
            public void onNewYUVFrameArrive() {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_NEW_YUV_FRAME_ARRIVE));
            }
        });
        mFrameBuffer.linkToStream(userGroupId, streamId);
        YMFLog.info(this, "[Decoder]HardDecodeWay start userGroupId " + userGroupId + " streamId " + streamId);
    }

    public void SetPlayNotify(PlayNotify playNotify) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_PLAYNOTIFY, playNotify));
    }

    public void setVrStream(boolean vrStream) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_VR_STREAM, vrStream));
    }

    /**
     * The Surface itself comes with OnSurfaceChanged.
     */
    public void OnSurfaceCreated() {
        YMFLog.info(this, "[Render]HardDecodeWay OnSurfaceCreated streamId " + mStreamId);
    }

    public void OnSurfaceChanged(View view, Surface surface, int width, int height, int parentWidth, int parentHeight,
                                 int rotateAngle, YSpVideoView.OrientationType orientationType, VideoConstant.ScaleMode scaleMode) {
        // A fresh object on each call: the render thread keeps it as mSurfaceScaleInfo, so it is
        // never changed after posting.
        SurfaceScaleInfo info = new SurfaceScaleInfo();
        info.videoView = view;
        info.surface = surface;
        info.width = width;
        info.height = height;
        info.parentWidth = parentWidth;
        info.parentHeight = parentHeight;
        info.rotateAngle = rotateAngle;
        info.orientationType = orientationType;
        info.scaleMode = scaleMode;
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SURFACE_CHANGED, info));
    }

    public void OnSurfaceRedraw() {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SURFACE_REDRAW));
    }

    /**
     * Waits up to 500 ms for the render thread to let go of the surface, so the caller may release
     * it on return. A surface other than the one held is ignored.
     */
    public void OnSurfaceDestroyed(Surface surface) {
        // The lock is taken before posting. The render thread's notifyAll needs it and gets it
        // only once wait() has released it, so the notify cannot come before the wait starts.
        synchronized (mSurfaceDestroyLock) {
            // sendMessage fails once the looper has quit, and then there is nothing to wait for.
            if (mHandler.sendMessage(mHandler.obtainMessage(MSG_SURFACE_DESTROYED, surface))) {
                try {
                    // Returns at the first notify or after 500 ms, whichever comes first.
                    mSurfaceDestroyLock.wait(500);
                } catch (InterruptedException e) {
                    YMFLog.error(this, "[Render]HardDecodeWay OnSurfaceDestroyed interrupted");
                }
            }
        }
    }

    public void setVideoInfoCallback(IVideoInfoCallback callback) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_VIDEO_INFO_CALLBACK, callback));
    }

    /**
     * The current picture as an RGB_565 bitmap, null without one.
     */
    public Bitmap GetScreenShot() {
        YYRenderFrameBuffer.RGB565ImageWithNoPadding img = new YYRenderFrameBuffer.RGB565ImageWithNoPadding();
        if (!mFrameBuffer.GetCurrentPictureDataRGB565(img)) {
            return null;
        }
        Bitmap bmp = Bitmap.createBitmap(img.mWidth, img.mHeight, Bitmap.Config.RGB_565);
        // copyPixelsFromBuffer needs width*height*2 bytes: 115200 for 320x180.
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(img.mData));
        return bmp;
    }

    /**
     * The drawn region for this staff's own stream, null for another stream or while no surface is
     * held.
     */
    public YspVideoViewInfo getVideoViewInfo(long streamId) {
        if (streamId != mStreamId || mSurface == null) {
            return null;
        }
        // This is the live object the render thread keeps writing.
        return mViewVideoInfo;
    }

    /**
     * Called by VideoDecoderCenterExt when the stream stops: waits up to 500 ms for the render
     * thread to release the render context, the GL objects and the surface, and to quit.
     */
    public void release() {
        YMFLog.info(this, "[Decoder]HardDecodeWay release streamId " + mStreamId);
        synchronized (mQuitLock) {
            // Drops the queued frames ahead of MSG_QUIT, so the quit is reached sooner and nothing
            // more is uploaded.
            mHandler.removeMessages(MSG_NEW_YUV_FRAME_ARRIVE);
            // Fails after an earlier release has quit the looper; the call then returns without
            // waiting.
            if (mHandler.sendMessage(mHandler.obtainMessage(MSG_QUIT))) {
                try {
                    mQuitLock.wait(500);
                } catch (InterruptedException e) {
                    YMFLog.error(this, "[Decoder]HardDecodeWay release interrupted");
                }
            }
        }
    }

    private static class SurfaceScaleInfo {
        public int width = 64;
        public int height = 64;
        public int parentWidth = 64;
        public int parentHeight = 64;
        public int rotateAngle = 0;
        public OrientationType orientationType = OrientationType.Normal;
        public VideoConstant.ScaleMode scaleMode = VideoConstant.ScaleMode.AspectFit;
        public View videoView;
        public Surface surface;
    }

    private static class TexturePack {
        /**
         * -1 matches no real size, so the first upload allocates storage.
         */
        public int textureId = -1;
        public int width = -1;
        public int height = -1;
    }

    private static final int MSG_QUIT = 0;
    private static final int MSG_INIT = 1;
    private static final int MSG_SET_PLAYNOTIFY = 2;
    private static final int MSG_SET_VR_STREAM = 3;
    private static final int MSG_SURFACE_CHANGED = 4;
    private static final int MSG_SURFACE_REDRAW = 5;
    private static final int MSG_SURFACE_DESTROYED = 6;
    private static final int MSG_SET_VIDEO_INFO_CALLBACK = 7;
    private static final int MSG_NEW_YUV_FRAME_ARRIVE = 8;

    private void InitEGL() {
        mEglCore = new EglCore();
        // This small pbuffer keeps a surface current while no window surface is held;
        // releaseWindowSurface falls back to it.
        mEnvSurface = mEglCore.createOffscreenSurface(320, 240);
        mEglCore.makeCurrent(mEnvSurface);
        // The program and the textures are made after makeCurrent, while the context is current.
        mVideoScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_YUV));
        mYChannel.textureId = genTexture();
        mUChannel.textureId = genTexture();
        mVChannel.textureId = genTexture();
    }

    private void DeInitEGL() {
        YMFLog.info(this, "[Render]HardDecodeWay DeInitEGL streamId " + mStreamId);
        // Released first, before the GL objects its frames were uploaded into.
        mFrameBuffer.release();
        mPlayNotify = null;
        mVideoInfoCallback = null;
        // The window surface goes before the pbuffer and the core, because releasing it makes the
        // pbuffer current.
        releaseWindowSurface();
        glDeleteTextures(3, new int[] {mYChannel.textureId, mUChannel.textureId, mVChannel.textureId}, 0);
        if (mVideoScreen != null) {
            mVideoScreen.release(true);
            mVideoScreen = null;
        }
        if (mVRLibrary != null) {
            mVRLibrary.destroyLibrary();
            mVRLibrary = null;
        }
        if (mEnvSurface != null) {
            // The pbuffer is current here, so nothing is made current before it is released.
            mEglCore.makeNothingCurrent();
            mEglCore.releaseSurface(mEnvSurface);
            mEnvSurface = null;
        }
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
    }

    private int genTexture() {
        int[] textures = new int[1];
        glGenTextures(1, textures, 0);
        glBindTexture(GL_TEXTURE_2D, textures[0]);
        // The filters use no mipmaps and the edges are clamped: GLES 2.0 treats a non-power-of-two
        // texture, such as a 320x180 plane, as incomplete otherwise.
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /**
     * Uploads one 8-bit plane, reusing the texture's storage while its size stays.
     */
    private void loadDataToTexture(TexturePack texturePack, Buffer data, int width, int height) {
        glBindTexture(GL_TEXTURE_2D, texturePack.textureId);
        if (texturePack.width == width && texturePack.height == height) {
            glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, width, height, GL_LUMINANCE, GL_UNSIGNED_BYTE, data);
        } else {
            // Rows are one byte a pixel: a width that is no multiple of 4 needs an alignment of 1.
            glPixelStorei(GL_UNPACK_ALIGNMENT, (width & 0x3) != 0 ? 1 : 4);
            // A size change reallocates; the size is recorded so the next frame of that size takes
            // the sub-image path.
            glTexImage2D(GL_TEXTURE_2D, 0, GL_LUMINANCE, width, height, 0, GL_LUMINANCE, GL_UNSIGNED_BYTE, data);
            texturePack.width = width;
            texturePack.height = height;
        }
    }

    /**
     * The texture transform of a frame: x scaled by (imageWidth-1)/stride to hide the stride's
     * padding, and v flipped to 1 - v.
     */
    private float[] calcSrcTransform(int imageWidth, int imageHeight, int frameWidth, int frameHeight) {
        // Matrices apply right to left: v first moves down by 1, the turn about x negates it, then
        // the scale applies. A 316-pixel image in 320-byte rows scales x by 315/320 = 0.984.
        float[] mt = new float[16];
        Matrix.setIdentityM(mt, 0);
        Matrix.scaleM(mt, 0, (float) (imageWidth - 1) / frameWidth, (float) (imageHeight - 1) / frameHeight, 1);
        Matrix.rotateM(mt, 0, 180.0f, 1.0f, 0.0f, 0.0f);
        Matrix.translateM(mt, 0, 0, -1.0f, 0);
        return mt;
    }

    /**
     * The picture is laid out over the parent's area, centred on the surface: a view that fills its
     * parent shows it fitted to itself by the scale mode, one larger or smaller than its parent shows
     * the part of that layout that falls on it. The picture is turned by rotateAngle when the
     * orientation is Force, or Auto and its portrait/landscape shape differs from the parent's; turned
     * by other than 0 or 180 degrees, its width and height swap before fitting.
     */
    private void updateDisplayRegion() {
        SurfaceScaleInfo info = mSurfaceScaleInfo;
        int videoWidth = mImageWidth;
        int videoHeight = mImageHeight;
        // Starts from mSrcTransform each time, so turns never pile up.
        System.arraycopy(mSrcTransform, 0, mTransform, 0, 16);
        if (info.orientationType == OrientationType.Force
                || (info.orientationType == OrientationType.Auto
                    && ((videoWidth < videoHeight) != (info.parentWidth < info.parentHeight)))) {
            // A quarter turn swaps the sides before fitting: a 320x180 frame fits as 180x320.
            if (info.rotateAngle != 0 && info.rotateAngle != 180) {
                videoWidth = mImageHeight;
                videoHeight = mImageWidth;
            }
            // Turns about the texture's centre.
            Matrix.translateM(mTransform, 0, mSrcTransform, 0, 0.5f, 0.5f, 0);
            Matrix.rotateM(mTransform, 0, info.rotateAngle, 0f, 0f, 1f);
            Matrix.translateM(mTransform, 0, -0.5f, -0.5f, 0);
        }
        VideoSizeUtils.Size si = VideoSizeUtils.CalcFitSize(videoWidth, videoHeight, info.parentWidth, info.parentHeight, info.scaleMode);
        // Centres the parent's box on the surface: a 320-wide surface in a 360-wide parent shifts
        // x by -20.
        mViewVideoInfo.viewX = si.x + (info.width - info.parentWidth) / 2;
        mViewVideoInfo.viewY = si.y + (info.height - info.parentHeight) / 2;
        mViewVideoInfo.width = si.width;
        mViewVideoInfo.height = si.height;
    }

    /**
     * Draws the last frame loaded, when a surface is held. A failed draw lets the surface go.
     */
    private void drawCurrentFrame() {
        if (mVideoWindowSurface == null || !mIsImageLoaded) {
            return;
        }
        try {
            if (mPlayNotify != null) {
                // Notified once per draw, redraws of the same frame included.
                mPlayNotify.DrawNotify();
            }
            if (mVideoInfoCallback != null) {
                mVideoInfoCallback.onUpdatePts(mStreamId, mViewVideoInfo.pts);
            }
            glClearColor(0f, 0f, 0f, 1f);
            glClear(GL_COLOR_BUFFER_BIT);
            // glClear is not limited by the viewport, so what lies outside the region stays black.
            glViewport(mViewVideoInfo.viewX, mViewVideoInfo.viewY, mViewVideoInfo.width, mViewVideoInfo.height);
            if (!mIsVrStream) {
                mVideoScreen.drawFrame(mYChannel.textureId, mUChannel.textureId, mVChannel.textureId, mTransform);
            } else {
                mVRLibrary.drawFrame(-1, mTransform, mYChannel.textureId, mUChannel.textureId, mVChannel.textureId);
            }
            mVideoWindowSurface.swapBuffers();
        } catch (Throwable t) {
            YMFLog.error(this, "[Render]HardDecodeWay drawCurrentFrame throwable " + t.getMessage());
            releaseWindowSurface();
        }
    }

    private void handleNewYUVFrameArrived() {
        // Read before getFrame. With no new frame nothing is uploaded or drawn, but
        // setFrameRendered still runs.
        boolean frameChanged = mFrameBuffer.hasFrame();
        ByteBuffer frame = mFrameBuffer.getFrame();
        if (frame != null && frameChanged) {
            // getPixWidth is the shown width and getWidth the row stride. Any change rebuilds the
            // transform and the region and is reported once.
            if (mImageWidth != mFrameBuffer.getPixWidth()
                    || mImageHeight != mFrameBuffer.getHeight()
                    || mImageStrideWidth != mFrameBuffer.getWidth()) {
                mImageWidth = mFrameBuffer.getPixWidth();
                mImageHeight = mFrameBuffer.getHeight();
                mImageStrideWidth = mFrameBuffer.getWidth();
                // Rows carry padding only horizontally, so the height is passed as both the image
                // and the frame height.
                mSrcTransform = calcSrcTransform(mImageWidth, mImageHeight, mImageStrideWidth, mImageHeight);
                updateDisplayRegion();
                if (mVideoInfoCallback != null) {
                    mVideoInfoCallback.onUpdateVideoSizeChanged(mStreamId, mImageWidth, mImageHeight);
                }
            }
            // The three planes share one buffer, each at its offset.
            loadDataToTexture(mYChannel, frame.position(mFrameBuffer.getOffsetY()), mFrameBuffer.getWidthY(), mFrameBuffer.getHeightY());
            loadDataToTexture(mUChannel, frame.position(mFrameBuffer.getOffsetU()), mFrameBuffer.getWidthUV(), mFrameBuffer.getHeightUV());
            loadDataToTexture(mVChannel, frame.position(mFrameBuffer.getOffsetV()), mFrameBuffer.getWidthUV(), mFrameBuffer.getHeightUV());
            // Stored before drawing, so onUpdatePts in drawCurrentFrame reports this frame's pts.
            mViewVideoInfo.pts = mFrameBuffer.getCurFramePts();
            mIsImageLoaded = true;
            drawCurrentFrame();
        }
        mFrameBuffer.setFrameRendered();
    }

    /**
     * A new surface replaces the one held; the same one keeps its window surface.
     */
    private void handleSurfaceChanged(SurfaceScaleInfo info) {
        // Compared by identity: the same Surface object keeps its window surface.
        if (info.surface != mSurface || mVideoWindowSurface == null) {
            releaseWindowSurface();
            try {
                mVideoWindowSurface = new WindowSurface(mEglCore, info.surface, false);
                mVideoWindowSurface.makeCurrent();
                // Set only once the window surface exists. On failure it stays null, as
                // releaseWindowSurface left it, and getVideoViewInfo returns null.
                mSurface = info.surface;
            } catch (Throwable t) {
                mVideoWindowSurface = null;
                YMFLog.error(this, "[Render]HardDecodeWay handleSurfaceChanged throwable " + t.getMessage());
            }
        }
        // Stored even if the window surface failed, so the region is right for the next one.
        mSurfaceScaleInfo = info;
        if (mVRLibrary == null) {
            // Made once, on the first surface change, from the application context so it holds no
            // Activity; the first info must carry a view.
            mVRLibrary = new VRLibrary(info.videoView.getContext().getApplicationContext());
            mVRLibrary.initLibrary(false);
        }
        mVRLibrary.updateViewport(info.width, info.height);
        updateDisplayRegion();
        drawCurrentFrame();
    }

    private void handleSurfaceDestroyed(Surface surface) {
        // A destroy for a surface already replaced leaves the new one alone.
        if (surface == mSurface) {
            releaseWindowSurface();
        }
    }

    private void releaseWindowSurface() {
        if (mVideoWindowSurface != null) {
            // The pbuffer becomes current first, so the surface being released is not current and
            // the context stays usable.
            mEglCore.makeCurrent(mEnvSurface);
            mVideoWindowSurface.release();
            mVideoWindowSurface = null;
        }
        mSurface = null;
    }

    /**
     * Holds the staff only weakly, so queued messages do not keep it reachable.
     */
    private static class RenderHandler extends Handler {
        private WeakReference<HardDecodeWay> mWeakWay;

        public RenderHandler(Looper looper, HardDecodeWay hardDecodeWay) {
            super(looper);
            mWeakWay = new WeakReference<HardDecodeWay>(hardDecodeWay);
        }

        @Override
        public void handleMessage(Message msg) {
            HardDecodeWay hardDecodeWay = mWeakWay.get();
            // With the staff gone there is no object to clean up on, so the thread just ends.
            if (hardDecodeWay == null) {
                YMFLog.warn(TAG, "[Render]HardDecodeWay RenderHandler.handleMessage: hardDecodeWay is null");
                getLooper().quit();
                return;
            }
            try {
                switch (msg.what) {
                    case MSG_QUIT:
                        // Pending messages are discarded.
                        removeCallbacksAndMessages(null);
                        // quit() lets this message finish, so DeInitEGL still runs on this thread
                        // before the loop stops.
                        getLooper().quit();
                        hardDecodeWay.DeInitEGL();
                        break;
                    case MSG_INIT:
                        hardDecodeWay.InitEGL();
                        break;
                    case MSG_SET_PLAYNOTIFY:
                        // Callback fields are set only here, on the render thread, so draws read
                        // them without locking.
                        hardDecodeWay.mPlayNotify = (PlayNotify) msg.obj;
                        break;
                    case MSG_SET_VR_STREAM:
                        hardDecodeWay.mIsVrStream = (Boolean) msg.obj;
                        break;
                    case MSG_SURFACE_CHANGED:
                        hardDecodeWay.handleSurfaceChanged((SurfaceScaleInfo) msg.obj);
                        break;
                    case MSG_SURFACE_REDRAW:
                        hardDecodeWay.drawCurrentFrame();
                        break;
                    case MSG_SURFACE_DESTROYED:
                        hardDecodeWay.handleSurfaceDestroyed((Surface) msg.obj);
                        break;
                    case MSG_SET_VIDEO_INFO_CALLBACK:
                        hardDecodeWay.mVideoInfoCallback = (IVideoInfoCallback) msg.obj;
                        break;
                    case MSG_NEW_YUV_FRAME_ARRIVE:
                        hardDecodeWay.handleNewYUVFrameArrived();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                YMFLog.error(TAG, " handleMessage error:" + YMFLog.stackTraceOf(e));
            } finally {
                // The waiting caller is woken even if the handling threw.
                Object lock = msg.what == MSG_QUIT ? hardDecodeWay.mQuitLock
                        : msg.what == MSG_SURFACE_DESTROYED ? hardDecodeWay.mSurfaceDestroyLock : null;
                if (lock != null) {
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
            }
        }
    }
}
