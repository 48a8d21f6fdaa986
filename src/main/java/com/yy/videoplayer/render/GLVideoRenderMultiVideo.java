/*
 * Renders several video streams into one GLSurfaceView, each in its own viewport rectangle, over
 * an optional bitmap background. Slots come either from explicit positions or from a row-by-column
 * grid. onSurfaceChanged turns the slots into viewports with a bottom-left origin. onDrawFrame
 * then clears the surface, draws the background and calls drawCurrentFrame for each slot not
 * skipped. Other threads link and unlink streams, set scale modes and orientation, and take
 * bitmaps while the GL thread draws, so most of that shared per-slot state is read and written
 * under synchronized(this). GL objects are built by init on surface creation and dropped by
 * destroy, and stopRender or destroy make onDrawFrame return early until init runs again.
 */
package com.yy.videoplayer.render;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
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
import com.yy.videoplayer.utils.GLShaderProgram;
import com.yy.videoplayer.utils.TextureRotationUtil;
import com.yy.videoplayer.utils.TimeUtil;
import com.yy.videoplayer.utils.YMFLog;
import com.yy.videoplayer.videoview.VideoPosition;
import com.yy.videoplayer.videoview.YMultiVideoViewParams;
import com.yy.videoplayer.videoview.YSpVideoView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLVideoRenderMultiVideo implements GLSurfaceView.Renderer {
    private Camera mCamera;

    private Monitor mMonitor;

    private VideoShader mVideoShader;

	/**
	 * One scale mode per slot, each starting as AspectFit. The single-slot accessors use index 0,
	 * and onSurfaceChanged passes index 0 to the monitor's setSize.
	 */
	VideoConstant.ScaleMode[] mScaleMode;

	/**
	 * onSurfaceChanged reapplies this and mRotateAngle to each Monitor that init builds for a new
	 * surface.
	 */
	YSpVideoView.OrientationType mOrientationType = YSpVideoView.OrientationType.Normal;

	int	mRotateAngle = 0;

    PlayNotify playNotify;

    private SmoothnessCounter mSmoothnessCounter = new SmoothnessCounter(5000L);

    /**
     * One frame buffer per slot. It is indexed like every other per-slot array here, all of length
     * mTotalVideoCnt.
     */
    private YYRenderFrameBuffer[] mFrameBuffer;
	private boolean mNeedRepaint = false;

    /**
     * Stream ids hold 0 until linkToStream runs and -1 after unLinkFromStream. onDrawFrame skips
     * only -1, and getBitmapExt returns black only for 0.
     */
    private long[] mUserGroupId;

    private long[] mStreamId;
    /**
     * The frame and failure counters each log once every 500 calls, at counts 1, 501, 1001 and so
     * on.
     */
    private static final int VIDEO_DATA_LOG = 500;
    private long[] mVideoDataCnt;
    private long[] mRenderFailCnt;

    // 绘图的FPS
    private int[] mRenderCnt;
    /**
     * Per-slot start of the current frame-rate window. A value of 0 means no window has started
     * yet.
     */
    private long[] mCurTime;
    private long[] mLastTime;
    //计算每行每列的视频个数
    private int mRowCnt = 0;
    private int mColCnt = 0;
    //一共有几个视频
    private int mTotalVideoCnt = 0;

    /**
     * Surface size from the latest onSurfaceChanged. It is used for the grid cells and for the
     * BackGround object.
     */
    private int mViewWidth = 0;
    private int mViewHeight = 0;

    /**
     * mDrawPosition holds GL viewports counted from the bottom-left and is rewritten on each
     * surface change. originposition keeps the configured top-left-origin rectangles they are
     * derived from, and only the params constructor allocates it.
     */
    private VideoPosition []mDrawPosition;
    private VideoPosition []originposition;

    //背景图相关
    private Bitmap mBackgroundBitmap = null;
    /**
     * -1 means no texture exists yet. onDrawFrame creates it from the bitmap on the GL thread, and
     * destroy and release reset it.
     */
    private int mBackgroundTexture = -1;
    /**
     * Texture unit offset. It is added to GL_TEXTURE0 when the texture is made and passed again
     * when BackGround samples it.
     */
    private static final int   mBackgoundTextureLayer = 4;
    /**
     * This is the viewport the background is drawn in. originBackGroundPosition keeps the
     * configured rectangle whose Y onSurfaceChanged flips.
     */
    private VideoPosition mBackGroundPosition;
    private VideoPosition originBackGroundPosition;
    private BackGround mBackground;


    // 每个视频的首帧上屏标记
    private boolean[] mFirstFrameSeeFlag;
    
    /**
     * Splits the surface into equal cells, mViewWidth/mRowCnt wide and mViewHeight/mColCnt high,
     * filling slots left to right from the top row. Viewport Y counts from the bottom, so the
     * first row sits at mViewHeight - height_offset. For example, a 1280x720 surface with 2 and 2
     * gives 640x360 cells: slot 0 at (0,360), slot 1 at (640,360), slot 2 at (0,0) and slot 3 at
     * (640,0). Integer division drops remainders, leaving spare pixels at the right and top. The
     * method writes mRowCnt*mColCnt entries.
     */
    public void updateVideoPosition(){
    	
        //计算每一个子视频的显示位置
        int width_offset = mViewWidth/mRowCnt;
        int height_offset = mViewHeight/mColCnt;
        
    	int x = 0 ;
        int y = mViewHeight - height_offset ;
        int width = width_offset;
        int height = height_offset;
        int videoIndex = 0;
        YMFLog.info(TAG, "updateVideoPosition mViewWidth " + mViewWidth + "mViewHeight " + mViewHeight +
                         " x " + x + " y " + y + " width " + width + " height " + height);

 
        for(int i = 0 ; i < mColCnt; i++){
            for(int j = 0;j < mRowCnt; j++){
            	mDrawPosition[videoIndex].mIndex = videoIndex;
            	mDrawPosition[videoIndex].mX = x;
            	mDrawPosition[videoIndex].mY = y;
            	mDrawPosition[videoIndex].mWidth = width;
            	mDrawPosition[videoIndex].mHeight = height;
                YMFLog.info(TAG, "updateVideoPosition videoIndex " + videoIndex +
                                 " x " + mDrawPosition[videoIndex].mX +
                                 " y " + mDrawPosition[videoIndex].mY +
                                 " w " + mDrawPosition[videoIndex].mWidth +
                                 " h " + mDrawPosition[videoIndex].mHeight);
                videoIndex++;   
            	x = x + width_offset; 		
            }
            // Each new row restarts at the left edge, one cell lower.
            x = 0;
            y = y - height_offset;
        }
    }
     
    /**
     * Builds slots from the explicit rectangles in the params. Each rectangle is copied twice:
     * once as the original and once as the working draw position, which onSurfaceChanged rewrites
     * from the original on every resize. mRowCnt and mColCnt stay 0, so no grid is used.
     */
    public GLVideoRenderMultiVideo(PlayNotify playNotify, boolean GPUFormatConvert, YMultiVideoViewParams videoviewParams) {
        this.playNotify = playNotify;
        mTotalVideoCnt = videoviewParams.mTotalVideoCnt;
        mDrawPosition = new VideoPosition[mTotalVideoCnt];
        originposition = new VideoPosition[mTotalVideoCnt];
        mFrameBuffer = new YYRenderFrameBuffer[mTotalVideoCnt];

        mVideoDataCnt = new long[mTotalVideoCnt];
        mRenderFailCnt = new long[mTotalVideoCnt];

        mRenderCnt = new int[mTotalVideoCnt];
        mCurTime = new long[mTotalVideoCnt];
        mLastTime = new long[mTotalVideoCnt];

        mFirstFrameSeeFlag = new boolean[mTotalVideoCnt];
        mScaleMode = new VideoConstant.ScaleMode[mTotalVideoCnt];
        
        for(int i = 0; i < mTotalVideoCnt; i++) {
            mFrameBuffer[i] = new YYRenderFrameBuffer(GPUFormatConvert);
            mDrawPosition[i] = new VideoPosition();
            originposition[i] = new VideoPosition();
            
            YMultiVideoViewParams.clonePosition(videoviewParams.mDrawPosition[i], mDrawPosition[i]);
            YMultiVideoViewParams.clonePosition(videoviewParams.mDrawPosition[i], originposition[i]);
  
            mScaleMode[i] = VideoConstant.ScaleMode.AspectFit;
            mVideoDataCnt[i] = 0;
            mRenderFailCnt[i] = 0;
            mRenderCnt[i] = 0;
            mCurTime[i] = 0;
            mLastTime[i] = 0;
            mFirstFrameSeeFlag[i] = false;
        }
        mStreamId = new long[mTotalVideoCnt];
        mUserGroupId = new long[mTotalVideoCnt];
        mRenderCnt = new int[mTotalVideoCnt];
        

 
        //设置背景图属性
        mBackgroundBitmap = videoviewParams.background;
        mBackGroundPosition = new VideoPosition();
        originBackGroundPosition = new VideoPosition();
        
        // The background rectangle is copied only when there is a bitmap. Otherwise both
        // background positions keep their default values.
        if(mBackgroundBitmap != null) {
            YMultiVideoViewParams.clonePosition(videoviewParams.backgroudPosition, originBackGroundPosition);
            YMultiVideoViewParams.clonePosition(videoviewParams.backgroudPosition, mBackGroundPosition);
        }

        // StateMonitor receives the positions as configured, before any surface size is known.
        StateMonitor.NotifyMultiVideoOriginPosition(mDrawPosition,mBackGroundPosition);
    }

    /**
     * Grid constructor: row_count times col_count slots, so 3 by 2 gives 6. updateVideoPosition
     * places them once the surface size is known. originposition is not allocated here, and the
     * background position stays default until onSurfaceChanged sizes it to the surface.
     */
    public GLVideoRenderMultiVideo(PlayNotify playNotify, boolean GPUFormatConvert,int row_count, int col_count, Bitmap bitmap) {
        this.playNotify = playNotify;
        mRowCnt = row_count;
        mColCnt = col_count;
        mTotalVideoCnt = mRowCnt*mColCnt;
        mDrawPosition = new VideoPosition[mTotalVideoCnt];
        mFrameBuffer = new YYRenderFrameBuffer[mTotalVideoCnt];

        mVideoDataCnt = new long[mTotalVideoCnt];
        mRenderFailCnt = new long[mTotalVideoCnt];

        mRenderCnt = new int[mTotalVideoCnt];
        mCurTime = new long[mTotalVideoCnt];
        mLastTime = new long[mTotalVideoCnt];

        mFirstFrameSeeFlag = new boolean[mTotalVideoCnt];
        mScaleMode = new VideoConstant.ScaleMode[mTotalVideoCnt];
        
        for(int i = 0; i < mTotalVideoCnt; i++) {
            mFrameBuffer[i] = new YYRenderFrameBuffer(GPUFormatConvert);
            mDrawPosition[i] = new VideoPosition();
            mScaleMode[i] = VideoConstant.ScaleMode.AspectFit;
            mVideoDataCnt[i] = 0;
            mRenderFailCnt[i] = 0;
            mRenderCnt[i] = 0;
            mCurTime[i] = 0;
            mLastTime[i] = 0;
            mFirstFrameSeeFlag[i] = false;
        }
        mStreamId = new long[mTotalVideoCnt];
        mUserGroupId = new long[mTotalVideoCnt];
        mRenderCnt = new int[mTotalVideoCnt];
              
        //设置背景图属性
        mBackgroundBitmap = bitmap;
        mBackGroundPosition = new VideoPosition();
    }

    /**
     * Only replaces the callback that drawCurrentFrame calls for each frame it draws. GL state is
     * built by the private init when the surface is created.
     */
    public void init(PlayNotify playNotify, boolean GPUFormatConvert) {
        this.playNotify = playNotify;
    }

    /**
     * Returns a snapshot of one slot as an RGB565 bitmap. A slot with a non-zero stream id and a
     * current picture gives that picture at its own size. A slot whose id is still 0 gives a black
     * bitmap sized to its draw rectangle. Any other case logs and returns null, as does an index
     * at or past the slot count.
     */
    public Bitmap getBitmapExt(int videoIndex) {
        synchronized (this) {
        	
        	if(mFrameBuffer == null 
        			|| videoIndex >= mTotalVideoCnt){
        		return null;
        	}
        	
            YYRenderFrameBuffer.RGB565ImageWithNoPadding img = new YYRenderFrameBuffer.RGB565ImageWithNoPadding();
            
            if(mStreamId[videoIndex] != 0 && mFrameBuffer[videoIndex].GetCurrentPictureDataRGB565(img)) {
            		
            	Bitmap bmp = Bitmap.createBitmap(img.mWidth, img.mHeight, Bitmap.Config.RGB_565);
            	if (bmp != null) {
            		// wrap shares img.mData, and copyPixelsFromBuffer needs it to hold at least
            		// width*height 16-bit pixels.
            		bmp.copyPixelsFromBuffer(ByteBuffer.wrap(img.mData));
            	} else {
            		YMFLog.error(this, " Bitmap.createBitmap failed!");
            	}
            	return bmp;
            }
            if(mStreamId[videoIndex] == 0) {
            	//if not linked, return blackpicture
            	Bitmap bitmap = Bitmap.createBitmap(mDrawPosition[videoIndex].mWidth, mDrawPosition[videoIndex].mHeight, Bitmap.Config.RGB_565);
                if (bitmap != null) {
                	bitmap.eraseColor(Color.BLACK);
                } else {
                    YMFLog.error(this, " Bitmap.createBitmap failed!");
                }
                
                YMFLog.info(TAG, "[Render]getBitmapExt black ");
                
                return bitmap;
            }
            YMFLog.error(this, "[Render]getBitmapExt SOMETHING WRONG!" + mStreamId[videoIndex]);
            return null;
        }
    }

    /**
     * Same conversion as getBitmapExt, but always for slot 0 and with no black fallback: it
     * returns null when slot 0 has no picture.
     */
    public Bitmap getBitmap() {
        synchronized (this) {
            YYRenderFrameBuffer.RGB565ImageWithNoPadding img = new YYRenderFrameBuffer.RGB565ImageWithNoPadding();
            if (!mFrameBuffer[0].GetCurrentPictureDataRGB565(img)) {
                return null;
            }
            
            Bitmap bmp = Bitmap.createBitmap(img.mWidth, img.mHeight, Bitmap.Config.RGB_565);
            if (bmp != null) {
                bmp.copyPixelsFromBuffer(ByteBuffer.wrap(img.mData));
            } else {
                YMFLog.error(this, " Bitmap.createBitmap failed!");
            }
            
            return bmp;
        }
    }

    /**
     * Sets slot 0 only. Other slots keep their own mode and are changed through setScaleModeEx.
     */
    public boolean setScaleMode(VideoConstant.ScaleMode scaleMode) {
    	synchronized (this) {
    		mScaleMode[0] = scaleMode;
    		return true;
    	}	
    }
    
    public boolean setScaleModeEx(int videoIndex,VideoConstant.ScaleMode scaleMode) {
    	if(videoIndex < 0 || videoIndex >= mTotalVideoCnt){
    		return false;
    	}
    	synchronized (this) {
    		mScaleMode[videoIndex] = scaleMode;
    		return true;
    	}	
    }

    public VideoConstant.ScaleMode getScaleMode() {
        return mScaleMode[0];
    }
    
    /**
     * An invalid index reports AspectFit, the same value every slot starts with.
     */
    public VideoConstant.ScaleMode getScaleModeEx(int videoIndex) {
    	if(videoIndex < 0 || videoIndex >= mTotalVideoCnt){
    		return VideoConstant.ScaleMode.AspectFit;
    	}
    	return mScaleMode[videoIndex];
    }

	/**
	 * Stores the orientation even when no Monitor exists yet. onSurfaceChanged later passes the
	 * stored values to the new Monitor with adjustImmediately true.
	 */
	public void setOrientation(YSpVideoView.OrientationType orientationType, int rotateAngle, boolean adjustImmediately) {
		synchronized (this) {
			mOrientationType = orientationType;
			mRotateAngle = rotateAngle;
			
			if (null != mMonitor) {
				mMonitor.setOrientation(orientationType, rotateAngle, adjustImmediately);
			}
		}
	}
	
    /**
     * Records the ids that the slot's notifications and statistics are reported under, then links
     * its frame buffer to the stream.
     */
    public void linkToStream(long userGroupId, long streamId, int videoIndex) {
        synchronized (this) {
        	if(videoIndex >= mTotalVideoCnt){
        		return;
        	}
        	
        	mUserGroupId[videoIndex] = userGroupId;
            mStreamId[videoIndex] = streamId;
            mFrameBuffer[videoIndex].linkToStream(userGroupId, streamId);
        }
    }

    /**
     * Setting the ids to -1 makes onDrawFrame skip the slot and stops getBitmapExt from returning
     * black for it. The PTS clear for the stream is sent after the lock is released.
     */
    public void unLinkFromStream(long userGroupId, long streamId, int videoIndex) {
        synchronized (this) {
        	if(videoIndex >= mTotalVideoCnt){
        		return;
        	}
        	
        	mFrameBuffer[videoIndex].unLinkFromStream(userGroupId, streamId);
            mUserGroupId[videoIndex] = -1;
            mStreamId[videoIndex] = -1;
        }
        StateMonitor.NotifyClearPts(streamId);
    }

    /**
     * Gives slot 0's frame buffer only.
     */
    public YYRenderFrameBuffer getRenderFrameBuffer() {
        return mFrameBuffer[0];
    }

    /**
     * onDrawFrame reads this before taking the lock. stopRender and destroy set it, and only init
     * clears it.
     */
    private boolean mStopRender = false;

    public void stopRender() {
    	YMFLog.info(this, " stopRender...");
    	mStopRender = true;
    }
    
    /**
     * Stops drawing, frees every frame buffer and nulls each draw position, which onDrawFrame then
     * skips. The background object is dropped and its texture deleted; a texture id above 0 means
     * one exists.
     */
    public void release() {
        synchronized (this) {
        	stopRender();
        	
            for (int i = 0; i < mTotalVideoCnt; i++) {
                if (mFrameBuffer != null && mFrameBuffer[i] != null) {
                    mFrameBuffer[i].release();
                }
                if(mDrawPosition != null && mDrawPosition[i] != null){
                	mDrawPosition[i] = null;
                }
            }	
            
            mBackground = null;

            // 释放贴图
            if(mBackgroundTexture > 0) {	
                int[] textures = { mBackgroundTexture };
                GLES20.glDeleteTextures(1, textures, 0);
                mBackgroundTexture = -1;
            }
        }
    }

    private final String mRenderName = "GLThread YYSDKGLVideoRender";

    /**
     * Renames a GLSurfaceView thread to the renderer name plus the thread id. A thread not named
     * with the GLThread prefix, or already renamed, is left alone, so a repeated surface creation
     * renames nothing.
     */
    private void setThreadName() {
        Thread currThread = Thread.currentThread();
        final String oldName = currThread.getName();
        StringBuilder sb = new StringBuilder();
        sb.append(mRenderName).append(" ").append(currThread.getId());
        
        final String newName = sb.toString();
        
        if (oldName.startsWith("GLThread") && !oldName.equals(newName)) {
            currThread.setName(newName);
        }
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        String TAG = "GLVideoRender";
        YMFLog.info(TAG, "[Render]surface created");
        
        synchronized (this) {
        	setThreadName();
            // GL objects from an earlier context cannot be reused on a new surface, so old shader,
            // background and monitor state is torn down before init rebuilds it. This order also leaves
            // mStopRender false at the end.
            destroy();// Just to be safe
            init();
            // The smoothness measurement starts over with the new surface.
            mSmoothnessCounter.ResetToInitialState();
        }
    }

    /**
     * Runs on the GL thread after creation and on each resize. It applies the viewport, camera,
     * monitor size and orientation to the objects init built. It then turns the slot and
     * background rectangles into viewports and publishes them to StateMonitor.
     */
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        String TAG = "GLVideoRender";
        YMFLog.info(TAG, "[Render]surface changed width height " + width + " "
                 + height);
        
        synchronized (this) {
        GLES20.glViewport(0, 0, width, height);
        mCamera.sharpFocusing(- 1, 1);
        // The monitor is sized for the whole surface using slot 0's scale mode. drawCurrentFrame
        // later sets the render size for each slot.
        mMonitor.setSize(width, height, mScaleMode[0]);
        mMonitor.setOrientation(mOrientationType, mRotateAngle, true);
        
        mViewWidth = width;
        mViewHeight = height;

        // A grid lays its slots out for the surface, over a background filling it.
        // A single slot whose original width and height are both -2 fills the whole surface
        // instead of using its configured rectangle.
        if (mRowCnt > 0) {
            updateVideoPosition();
            mBackGroundPosition.mWidth = width;
            mBackGroundPosition.mHeight = height;
        } else if(mTotalVideoCnt == 1 && originposition[0].mWidth == -2 && originposition[0].mHeight == -2) {
        	
        	if(mDrawPosition != null  && mDrawPosition[0] != null){
        		mDrawPosition[0].mX = 0;
                mDrawPosition[0].mY = 0;
                mDrawPosition[0].mWidth = width;
                mDrawPosition[0].mHeight = height;
                
                //背景图的位置设置为0
                mBackGroundPosition.mY = 0;
        	}
            
        }else {
        	
        	for (int i = 0; i < mTotalVideoCnt; ++i) {
            	if(mDrawPosition != null  && mDrawPosition[i] != null){
                    mDrawPosition[i].mX = originposition[i].mX;
                    // Configured positions count Y from the top while glViewport counts from the
                    // bottom, so Y is flipped. With height 1920, mY 100 and mHeight 400, the
                    // viewport Y is 1920 - 100 - 400 = 1420. X, width and height are copied
                    // unchanged.
                    mDrawPosition[i].mY = height - originposition[i].mY - originposition[i].mHeight;
                    mDrawPosition[i].mWidth = originposition[i].mWidth;
                    mDrawPosition[i].mHeight = originposition[i].mHeight;
            	}
		    }
        	
        	// Only the background's Y is flipped; its X, width and height stay as the constructor
        	// set them.
        	mBackGroundPosition.mY = height - originBackGroundPosition.mY - originBackGroundPosition.mHeight;
        	
        }
        
        StateMonitor.NotifyMultiVideoSurfaceChangePosition(mDrawPosition, mBackGroundPosition);

        mNeedRepaint = true;
        }
    }
    
    
    /**
     * Returns true as soon as any slot reports a changed frame with a non-null buffer. It returns
     * false when none does or when there are no slots. Like drawCurrentFrame, it calls getFrame on
     * each buffer it checks.
     */
    private boolean checkFrameArrived() {
        for (int i = 0; i < mTotalVideoCnt; i++) {
            final boolean frameChanged = mFrameBuffer[i].hasFrame();
            final ByteBuffer frame = mFrameBuffer[i].getFrame();
            if(null != frame && frameChanged) {
                    return true;
            }
        }
        return false;
    }
    
    /**
     * Draws one slot into the viewport the caller has already set, using the shader, camera and
     * monitor from init, so it runs on the GL thread inside onDrawFrame's lock. With a frame, it
     * reports statistics, uploads the picture by format and draws it. frameChanged gates the
     * render notifications and frame-rate counting, so a repeated frame is drawn again without
     * being counted. Without a frame, it only counts and logs the failure.
     */
    public void drawCurrentFrame(int videoIndex){
        final boolean frameChanged = mFrameBuffer[videoIndex].hasFrame();
        // Only by gl thread this ByteBuffer frame can be processed immediately
        final ByteBuffer frame = mFrameBuffer[videoIndex].getFrame();
        final int pts = mFrameBuffer[videoIndex].getCurFramePts();
    	String TAG = "GLVideoRender";
        if (null != frame) {
            StateMonitor.NotifyPts(mStreamId[videoIndex], pts);
            
            ViewLiveStatManager.getInstace().reportFrameEvent(0);
            // A zero counter marks the slot's first frame, so the stream's dimensions are reported
            // once.
            if (0 == mVideoDataCnt[videoIndex]) {
                ViewLiveStatManager.getInstace().notifyEventTime(2, 3,
                        new ViewLiveStatManager.StatVideoHeaderInfo(mFrameBuffer[videoIndex].getWidth(), mFrameBuffer[videoIndex].getHeight()));
            }
            
            // Post-increment means the test sees the old count and the log prints the new one:
            // count 0 logs 1, and count 500 logs 501.
            if (mVideoDataCnt[videoIndex]++ % VIDEO_DATA_LOG == 0) {
                YMFLog.info(this, "[Decoder]GLVideoRender onDrawFrame frame count " + mVideoDataCnt[videoIndex]);
            }
            if (null != playNotify) {
                playNotify.DrawNotify();
            }
            // 首帧上屏通知，附带从首帧到达到上屏的耗时
            if (!mFirstFrameSeeFlag[videoIndex]) {
                YYVideoLibMgr.instance().onFirstFrameSeeNotify(mUserGroupId[videoIndex], mStreamId[videoIndex], System.currentTimeMillis() - mFrameBuffer[videoIndex].mFirstFrameArrivedTime);
                mFirstFrameSeeFlag[videoIndex] = true;
            }

			mNeedRepaint = false;

            // Shader, camera matrix and render format are set again for every slot, since slots
            // can differ in format, size and scale mode.
            mVideoShader.use();
            mCamera.pressShutter(mVideoShader.mMatrixHandle);
            int frameFormat = mFrameBuffer[videoIndex].getFrameFormat();
            mMonitor.setRenderFormat(mVideoShader.mFormat, frameFormat);		
            // The target size is this slot's draw rectangle, so the monitor fits the frame to the
            // slot rather than to the whole surface.
            mMonitor.updateRenderSizeIfNeedMultiVideo(mFrameBuffer[videoIndex].getWidth(), mFrameBuffer[videoIndex].getHeight(), mDrawPosition[videoIndex].mWidth, mDrawPosition[videoIndex].mHeight, mScaleMode[videoIndex]);

            // FORMAT_RGB uploads as bytes using the Y plane size, and FORMAT_RGB565 as 5-6-5 shorts.
            // FORMAT_UNKNOWN is only logged and nothing is uploaded. Any other value is treated as YUV.
            if(YYRenderFrameBuffer.FORMAT_RGB == frameFormat) {
                mMonitor.updateAsRGB(mFrameBuffer[videoIndex].getWidthY(), mFrameBuffer[videoIndex].getHeightY(), GLES20.GL_UNSIGNED_BYTE, frame);
            } else if(YYRenderFrameBuffer.FORMAT_RGB565 == frameFormat) {
                mMonitor.updateAsRGB(mFrameBuffer[videoIndex].getWidth(),  mFrameBuffer[videoIndex].getHeight(),    GLES20.GL_UNSIGNED_SHORT_5_6_5, frame);
            } else if(YYRenderFrameBuffer.FORMAT_UNKNOWN == frameFormat) {
                YMFLog.error(TAG, "UNKNOWN FRAME FORMAT");
            } else {
                mMonitor.updateAsYUV(mFrameBuffer[videoIndex]);
            }

            if (frameChanged) {
                onVideoRenderNotify(mUserGroupId[videoIndex], mStreamId[videoIndex], mFrameBuffer[videoIndex].getCurFramePts(), TimeUtil.getTickCountLong(), mFrameBuffer[videoIndex].getLastDecodeTimeStamp());
                ViewLiveStatManager.getInstace().reportFrameEvent(1);


                // The counter was already incremented above, so 1 marks the slot's first drawn
                // frame. This fires only if that first frame was also a changed one.
                if (1 == mVideoDataCnt[videoIndex]) {
                    StateMonitor.NotifyFirstFrameRendered(mStreamId[videoIndex], TimeUtil.getTickCount());
                    ViewLiveStatManager.getInstace().notifyEventTime(3, 4);
                }
                    
                long currentTs = System.currentTimeMillis();
                // One SmoothnessCounter serves all slots and gets the stream id with each frame.
                // When RenderOneFrame returns true, the coefficient of variation of render
                // intervals is reported and the counter is reset.
                if (mSmoothnessCounter.RenderOneFrame(mStreamId[videoIndex], currentTs)) {
                    double coef = mSmoothnessCounter.ComputeCoefficientOfVariationAndReset();
                    YYVideoLibMgr.instance().onCoefficientOfVariationOfRenderInterval(mUserGroupId[videoIndex], mStreamId[videoIndex], mSmoothnessCounter.GetIntervalMilliTs(), coef);
                }

                mRenderCnt[videoIndex] += 1;
                mCurTime[videoIndex] = TimeUtil.getTickCountLong();
                // A zero last time starts the window at this frame. Once at least 1000 ticks have
                // passed, the count, including this frame, is reported and restarts. For example,
                // 25 changed frames spread over one second report 25.
                if(0 == mLastTime[videoIndex]) {
                    mLastTime[videoIndex] = mCurTime[videoIndex];
                }

                if((mCurTime[videoIndex]-mLastTime[videoIndex]) >= 1000) {
                    StateMonitor.instance().NotifyRenderFrameRate(mStreamId[videoIndex], mRenderCnt[videoIndex]);
                    mLastTime[videoIndex] = mCurTime[videoIndex];
                    mRenderCnt[videoIndex] = 0;
                }
            }

            // refresh issues the draw, and the frame is then marked rendered in its buffer.
            mMonitor.refresh(mVideoShader.mPositionHandle, mVideoShader.mTextureHandle, mVideoShader.mSampleY, mVideoShader.mSampleU, mVideoShader.mSampleV);
            mFrameBuffer[videoIndex].setFrameRendered();
 
        } else if (null == frame ) {
        	ViewLiveStatManager.getInstace().reportDecError(0);
            if (mRenderFailCnt[videoIndex]++ % VIDEO_DATA_LOG == 0) {
                YMFLog.info(this, "[Decoder]GLVideoRender onDrawFrame failed, frameChanged:" + frameChanged + ", count " + mRenderFailCnt[videoIndex]);
            }
        }
        CatchError.catchError("onDrawFrame  ");
    }
    
    /**
     * Creates a 2D texture on unit GL_TEXTURE0 + textureLayer, leaves it bound there, and uploads
     * the bitmap as mip level 0. The nearest minification filter needs no mipmaps, so the texture
     * is complete with one level. Clamping stops edges from sampling the opposite side. The GL
     * context must be current on the calling thread, and the new texture name is returned.
     */
    public int genTextureWithBitmap(Bitmap bitmap, int textureLayer){
    	//创建纹理对象
        final int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        //激活纹理
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureLayer);
        //绑定纹理
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        
        //设置滤波器
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        
        //设置边缘模式
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        
        //对纹理图像进行赋值
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        //返回纹理名
        return textures[0];
    }
    
    /**
     * Each call clears the surface to black, draws the background into its viewport, then draws
     * each usable slot into its own viewport. Once drawing is stopped, it returns before any GL
     * work.
     */
    public void onDrawFrame(GL10 gl) {
    	
    	if(mStopRender){
    		YMFLog.error(this, " onDrawFrame has stopRender ");
    		return;
    	}
    	
        // glClear ignores the viewport, so this blanks the whole surface, including areas no slot
        // covers.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        
        synchronized (this) {
        	
        	GLES20.glViewport(mBackGroundPosition.mX, mBackGroundPosition.mY, mBackGroundPosition.mWidth, mBackGroundPosition.mHeight);
        	//draw background
        	if(mBackground == null){
        		// Built here because its shader program needs the GL context. destroy nulls it, so
        		// a new surface gets a fresh one.
        		mBackground = new BackGround(mViewWidth,mViewHeight);
        	}
          
            if(mBackgroundTexture < 0 && mBackgroundBitmap != null){
            	// Created lazily here because texture creation needs the GL context current on
            	// this thread. BackGround.draw passes the same layer to setUniformTexture.
            	mBackgroundTexture = genTextureWithBitmap(mBackgroundBitmap, mBackgoundTextureLayer);            	
            }
            
            // Texture names from glGenTextures are positive, so -1 skips the background when there
            // is no bitmap.
            if(mBackgroundTexture > 0){
            	mBackground.draw(mBackgroundTexture);
            }
            
            //draw multi video   	
            for(int i = 0; i < mTotalVideoCnt; i++){		
            //视频所在的位置要进行调整，如果参数设置不正确，视频不显示或者是显示不正常
            if(mDrawPosition == null  || mDrawPosition[i] == null || mStreamId[i] == -1){
                continue;
            }
            
            // Released (null) and unlinked (-1) slots are skipped above. A slot never linked keeps
            // id 0 and still reaches drawCurrentFrame, which draws only if its buffer holds a
            // frame. The viewport set here confines that draw to the slot's rectangle.
            GLES20.glViewport(mDrawPosition[i].mX, mDrawPosition[i].mY, mDrawPosition[i].mWidth, mDrawPosition[i].mHeight);
            
            drawCurrentFrame(i);
        }
        
        }

	}

    

    /**
     * One batch of render notifications shared by all slots and flushed by onVideoRenderNotify.
     */
    private ArrayList<VideoRenderNotify> mVideoRenderNotifys = new ArrayList<VideoRenderNotify>();

    /**
     * kNotifyTimeGap is compared with pts differences, and kNofifySizeGap with the batch length.
     */
    static final long kNotifyTimeGap = 500;

    static final int kNofifySizeGap = 15;

    /**
     * Appends an entry and compares it with the oldest queued entry. The batch goes to
     * YYVideoLibMgr and is cleared once the newest pts is at least 500 past the oldest, or once 15
     * entries have gathered. With pts 40 apart starting at 1000, the entry at 1480 still waits
     * with 13 queued, and 1520 flushes 14. Because all slots share the list, the gap may compare
     * pts from different streams.
     */
    private void onVideoRenderNotify(long userGroupId, long streamId, long pts, long renderTimeStamp, long decodeStamp) {
        if (null == mVideoRenderNotifys) {
            return;
        }

        mVideoRenderNotifys.add(new VideoRenderNotify(userGroupId, streamId, pts, renderTimeStamp, decodeStamp));
        Iterator<VideoRenderNotify> iterator = mVideoRenderNotifys.iterator();

        if (iterator.hasNext()) {
            VideoRenderNotify item = iterator.next();
            long time = item.mPts;
            long timeGap = pts - time;

            if (timeGap < kNotifyTimeGap && mVideoRenderNotifys.size() < kNofifySizeGap) {
                return;
            }
        } else {
            return;
        }

        YYVideoLibMgr.instance().onVideoRenderNotify(mVideoRenderNotifys);



        mVideoRenderNotifys.clear();
    }

    /**
     * Builds the GL objects for the current context: the shader first, then the camera and a
     * monitor that takes the shader's handles. Clearing mStopRender last lets onDrawFrame draw
     * again.
     */
    private void init() {
        synchronized (this) {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            mVideoShader = new VideoShader();
            mVideoShader.use();
            // With top 1: bottom is -1, near 1, eyeZ -1, monitorZ = near + eyeZ = 0 and far = 2.
            float top = 1.0f;
            float bottom = -top;
            float near = top;
            float eyeZ = -near;
            float monitorZ = near + eyeZ;
            float far = 2.0f * near;
            mCamera = new Camera(top, bottom, near, far, eyeZ);
            mMonitor = new Monitor(mVideoShader.mPositionHandle, mVideoShader.mTextureHandle, top, bottom, monitorZ);
            mCamera.setUp();
            GLOESReport();
            mStopRender = false;
        }
    }

    /**
     * Setting mStopRender first makes onDrawFrame return early while these objects are null. The
     * monitor is destroyed before the shader because it takes the shader's handles.
     */
    private void destroy() {
        synchronized (this) {
        	mStopRender = true;
            if (null != mMonitor) {
                mMonitor.destroy(mVideoShader.mPositionHandle, mVideoShader.mTextureHandle);
                mMonitor = null;
            }
            
            if(null != mVideoShader) {
				mVideoShader.destroy();
            	mVideoShader = null;
            }	
            // The background's program and texture belong to the old context: draw makes them again.
            mBackground = null;
            mBackgroundTexture = -1;
        }
    }

    private void GLOESReport() {
    }
    
    //for back texture
    final float[] CUBE = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };
    
    /**
     * Draws one bitmap texture as a quad covering the current viewport. Its shader program is
     * compiled in the constructor, so it must be built with the GL context current. Vertex and
     * texture coordinates live in direct native-order float buffers of 4 bytes per float, as
     * glVertexAttribPointer reads them.
     */
    private class BackGround{
    	
    	private int mWidth;
        private int mHight;
    	
    	FloatBuffer mMasterVertexBuffer;
        FloatBuffer mGLTextureBuffer;
        GLShaderProgram mShaderProgram;
        
      //draw background	
        public static final String vertexShader =
                "attribute vec4 aPosition;          \n" +
                        "attribute vec4 aTextureCoord;      \n" +
                        "varying vec2 vTexCoord;            \n" +
                        "void main()                        \n" +
                        "{                                  \n" +
                        "    gl_Position = aPosition;       \n" +
                        "    vTexCoord = aTextureCoord.xy;  \n" +
                        "}";
      
        /**
         * Outputs the sampled texel unchanged.
         */
        public static final String fragmentShader =
                "precision mediump float;                                           \n" +
                        "varying vec2 vTexCoord;                                            \n" +
                        "uniform sampler2D uTexture0;                                       \n" +
                        "void main()                                                        \n" +
                        "{                                                                  \n" +
                        "    vec4 color = texture2D(uTexture0, vTexCoord);                  \n" +
                        "    gl_FragColor = color; //vec4(color.y, color.y, color.y, 1.0);  \n" +
                        "}"; 
      
	  public BackGround(int width,int height){
		  mWidth  = width;
		  mHight = height;

          mShaderProgram = new GLShaderProgram();

          mShaderProgram.setProgram(vertexShader, fragmentShader);

          mMasterVertexBuffer = ByteBuffer.allocateDirect(CUBE.length * 4)
                                          .order(ByteOrder.nativeOrder())
                                          .asFloatBuffer();

          mMasterVertexBuffer.put(CUBE).position(0);

          mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.FULL_RECTANGLE_TEX_COORDS.length * 4)
                                       .order(ByteOrder.nativeOrder())
                                       .asFloatBuffer();

          mGLTextureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);
	  }
	  
	  /**
	   * Binds the program and texture and rewinds both buffers so reads start at the first vertex.
	   * It then draws 4 two-component vertices as a strip, which forms two triangles, and leaves
	   * no program in use afterwards.
	   */
	  public void draw(int texture_background){
		  
          mShaderProgram.useProgram();

          // The unit matches the layer the texture was created on.
          mShaderProgram.setUniformTexture("uTexture0", mBackgoundTextureLayer, texture_background, GLES20.GL_TEXTURE_2D);

          mMasterVertexBuffer.position(0);
          mGLTextureBuffer.position(0);

          mShaderProgram.setVertexAttribPointer("aPosition", 2, GLES20.GL_FLOAT, false, 0, mMasterVertexBuffer);
          mShaderProgram.setVertexAttribPointer("aTextureCoord", 2, GLES20.GL_FLOAT, false, 0, mGLTextureBuffer);

          GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

          GLES20.glUseProgram(0); 
	  }
    }

    
    /**
     * Counts consecutive slow frames: a frame is slow when its start-to-end span exceeds 1000/fps
     * ms and is at least minInterval. With fps 25 and minInterval 50, the interval is 40 and the
     * limit is 50. A 60 ms frame counts, a 45 ms frame resets the run, and the run wraps to 0 once
     * it passes 50. start must be called before each statistics call.
     */
    private class RenderSlowStatistics {
        private int mCount = 0;
        private int mCurrent = 0;
        private long mInterval = 0;
        private long mStart = 0;
        private long mMin = 50;

        public RenderSlowStatistics(int fps, long minInterval) {
            mInterval = 1000/fps;
            mCount = fps * 2;
            mMin = minInterval;
        }
        public void start() {
            mStart = SystemClock.elapsedRealtime();
        }
        public void statistics() {
            long end = SystemClock.elapsedRealtime();
            long span = end - mStart;

            if (span > mInterval && span >= mMin) {
                mCurrent++;

                if (mCurrent > mCount) {
                    mCurrent = 0;
                }
            } else {
                mCurrent = 0;
            }
        }
    }

    /**
     * Used by updateVideoPosition's logs. Several methods log under a local "GLVideoRender" tag
     * instead.
     */
    private String TAG = "GLVideoRenderMultiVideo";
}
