/*
 * Wraps a native render context that links to a decoded video stream and exposes the frame held in
 * a direct ByteBuffer, along with that frame's plane layout. The constructor creates the context
 * and linkToStream binds it. createByteBufferIfNeed supplies the buffer, and setYUVBufferInfo
 * publishes each frame's layout and marks the data ready. Readers poll hasFrame or
 * checkDataComplete, fetch getFrame plus the plane getters, and then acknowledge with
 * setFrameRendered. Frames that are replaced before getFrame is called count as missed and are
 * reported as a per-second rate roughly every six seconds. release unlinks any stream still linked
 * before freeing the context.
 */
package com.yy.videoplayer.render;

import com.yy.videoplayer.decoder.StateMonitor;
import com.yy.videoplayer.decoder.YYVideoLibMgr;
import com.yy.videoplayer.stat.VideoPlayerDataStat;
import com.yy.videoplayer.utils.ByteVector;
import com.yy.videoplayer.utils.TimeUtil;
import com.yy.videoplayer.utils.YMFLog;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class YYRenderFrameBuffer implements YYSoftDecRender {
	public final static int FORMAT_RGB = 0;
	public final static int FORMAT_NV12 = 1;
	public final static int FORMAT_I420 = 2;
	public final static int FORMAT_RGB565 = 3;
	public final static int FORMAT_UNKNOWN = 4;

	private long mStreamId = -1;
	private long mGroupId = -1;

	/**
	 * Native handle passed to every native call: it stays -1 if the constructor bails out or
	 * fails, and becomes 0 after release.
	 */
	private long mContext = -1;

	private ByteBuffer mFrameBuffer = null;

	private int mWidth = 0;
	private int mHeight = 0;
	private int mPixWidth = 0;
	
	/**
	 * Starts unknown, the constructor sets RGB565 when GPU conversion is off, and each
	 * setYUVBufferInfo call overwrites it with the reported format.
	 */
	private int mFrameFormat = FORMAT_UNKNOWN;
	private int mWidthY = 0;
	private int mHeightY = 0;
	private int mWidthUV = 0;
	private int mHeightUV = 0;
	private int mOffsetY = 0;
	private int mOffsetU = 0;
	private int mOffsetV = 0;
	
	public long mFirstFrameArrivedTime = 0;
	
	/**
	 * Set by getFrame and cleared by setYUVBufferInfo, so a false value when the next frame's info
	 * arrives means the previous frame was never fetched.
	 */
	private AtomicBoolean mFrameRendered = new AtomicBoolean(false);  
	
	private long mLastStatisticsTime = 0;
	private AtomicInteger mMissRenderFrameCount = new AtomicInteger(0);
	private AtomicLong  mLastDecodeTimeStamp = new AtomicLong(0);
	private AtomicBoolean mMissRenderFlag = new AtomicBoolean(false);
    private newYUVFrameArrivedCallBack mCallback = null;
	
	/**
	 * Cleared while the buffer is reallocated and set only after setYUVBufferInfo has stored a
	 * complete layout; exposed through checkDataComplete.
	 */
	private AtomicBoolean mFrameReady = new AtomicBoolean(false);
	
	public void setYUVFrameArriveCallback(newYUVFrameArrivedCallBack callback)
	{
	    mCallback = callback;
	}
	
	/**
	 * If the library is not loaded the context stays -1, so later native calls receive an invalid
	 * handle.
	 */
	public YYRenderFrameBuffer(boolean GPUFormatConvert) {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[Render][call] LoadLibarary failed, YYRenderFrameBuffer.YYRenderFrameBuffer");
			return;
		}
		if (!GPUFormatConvert)
			mFrameFormat = FORMAT_RGB565;
		try {
			mContext = createRenderFrameBufferContext(GPUFormatConvert);
		} catch (UnsatisfiedLinkError e) {
			YMFLog.error(this, "[Render][call] LoadLibarary failed, YYRenderFrameBuffer.createRenderFrameBufferContext " + e.getMessage());
		}
	}

	@Override
	public boolean linkToStream(long userGroupId, long streamId) {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[Render][call] LoadLibarary failed, YYRenderFrameBuffer.linkToStream");
			return false;
		}
		int res = 0;
		try {
			res = linkToVideoStream(mContext, userGroupId, streamId);
			// Stream ids are recorded only after the native call returns; release later checks
			// them to decide whether it must unlink first.
			mStreamId = streamId;
			mGroupId = userGroupId;
			// Each 64-bit id is logged as its high and low 32-bit halves.
			YMFLog.info(this, "[Render][call] YYRenderFrameBuffer.linkFromVideo groupId %d %d, streamId %d %d, res %d context: %d", userGroupId>>32, userGroupId
					& 0xFFFFFFFFL, streamId>>32, streamId & 0xFFFFFFFFL, res, mContext);
		} catch (UnsatisfiedLinkError e) {
			YMFLog.error(this, "[Render][call] LoadLibarary failed, YYRenderFrameBuffer.linkToVideoStream " + e.getMessage());
		}
		return 0 == res;
	}

	@Override
	public boolean unLinkFromStream(long userGroupId, long streamId) {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[Render][call] LoadLibarary failed, YYRenderFrameBuffer.unLinkFromStream");
			return false;
		}
		int res = 0;
		try {
			res = unLinkFromVideoStream(mContext, userGroupId, streamId);
			VideoPlayerDataStat.getInstance().clearVideoRenderPtsStatistics(streamId);
			// Resetting both ids to -1 marks the renderer as unlinked for release.
			mStreamId = -1;
			mGroupId = -1;
			YMFLog.info(this, "[Render]YYRenderFrameBuffer.unLinkFromStream groupId %d %d, streamId %d, res %d context: %d", userGroupId>>32,
					userGroupId & 0xFFFFFFFFL, streamId>>32, streamId & 0xFFFFFFFFL, res,
					mContext);
		} catch (UnsatisfiedLinkError e) {
			YMFLog.error(this, "[Render]LoadLibarary failed, YYRenderFrameBuffer.unLinkFromVideoStream " + e.getMessage());
		}
		return 0 == res;
	}

	public boolean render() {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[Render][call] LoadLibarary failed, YYRenderFrameBuffer.render");
			return false;
		}
		boolean res = false;
		try {
			res = renderFrame(mContext);
		} catch (UnsatisfiedLinkError e) {
			YMFLog.error(this, "[Render][call] LoadLibarary failed, YYRenderFrameBuffer.newFrameArrived " + e.getMessage());
		}
		return res;
	}
	
	/**
	 * Asks the native context whether a new frame has arrived, returning false when the library is
	 * missing or the link fails.
	 */
	public boolean hasFrame()
	{
	    if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
            YMFLog.error(this, "[Render][call] LoadLibarary failed, YYRenderFrameBuffer.render");
            return false;
        }
        boolean res = false;
        try {
            res = newFrameArrived(mContext);
        } catch (UnsatisfiedLinkError e) {
            YMFLog.error(this, "[Render][call] LoadLibarary failed, YYRenderFrameBuffer.newFrameArrived " + e.getMessage());
        }
        return res;
	}
	
    /**
     * Acknowledges the frame to the native context, which is separate from the Java-side
     * mFrameRendered flag that only getFrame sets.
     */
    public boolean setFrameRendered() {
        if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
            YMFLog.error(this, "[Render][call] LoadLibarary failed, YYRenderFrameBuffer.render");
            return false;
        }
        boolean res = false;
        try {
            res = setFrameRendered(mContext);
        } catch (UnsatisfiedLinkError e) {
            YMFLog.error(this, "[Render][call] LoadLibarary failed, YYRenderFrameBuffer.setFrameRendered " + e.getMessage());
        }
        return res;
    }

	/**
	 * Marks the current frame as consumed so it is not counted as missed, and returns the shared
	 * buffer itself rather than a copy.
	 */
	public ByteBuffer getFrame() {
		mFrameRendered.set(true);
		return mFrameBuffer;
	}

	public long getLastDecodeTimeStamp()
	{
	    return mLastDecodeTimeStamp.get();
	}
	
	/**
	 * Calls native code directly, without the library-loaded check or the link-error handling the
	 * other wrappers have.
	 */
	public int getCurFramePts() {
		return getCurFramePts(mContext);
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public int getPixWidth() {
		return mPixWidth;
	}
	
	public int getFrameFormat()
	{
	    return mFrameFormat;
	}
	
	public int getWidthY()
	{
	    return mWidthY;
	}
	
	public int getHeightY()
	{
	    return mHeightY;
	}
	
	public int getWidthUV()
	{
	    return mWidthUV;
	}
	
	public int getHeightUV()
	{
	    return mHeightUV;
	}
	
	public int getOffsetY()
	{
	    return mOffsetY;
	}
	
	public int getOffsetU()
	{
	    return mOffsetU;
	}
	
	public int getOffsetV()
	{
	    return mOffsetV;
	}

	/*
	 * @brief Create a frame buffer
	 * 
	 * @param width - Width of frame buffer, in pixel
	 * 
	 * @param height - height of frame buffer, in pixel
	 * 
	 * @param bits - Bits per pixel
	 * 
	 * @ret If frame buffer is created, return ByteBuffer, or null
	 */

	public ByteBuffer createByteBufferIfNeed(int width, int height, int bits, int pixWidth) {
		// The buffer is reused when the dimensions match; a change in bits or pixWidth alone does
		// not reallocate it.
		if (mWidth == width && mHeight == height && null != mFrameBuffer) {
			YMFLog.info("createByteBufferIfNeed", "[Render]width " + width + " height "+ height  + " pixwidth " + pixWidth + ", orgin pixWidth:" + mPixWidth + ", frameBuffer:" + mFrameBuffer);
			return mFrameBuffer;
		}
		// Ready is cleared before the buffer is swapped, so checkDataComplete reports false until
		// the next setYUVBufferInfo.
		mFrameReady.set(false);
		mWidth = width;
		mHeight = height;
		mPixWidth = pixWidth;
		YMFLog.info("createByteBufferIfNeed", "[Render]width " + width + " height "+ height  + " pixwidth " + pixWidth);
		try {
			// The size is bits/8 * width * height, for example 16 bits at 640x360 gives 2*640*360
			// = 460800 bytes; the byte vector is created only on the first allocation.
			mFrameBuffer = ByteBuffer.allocateDirect(bits / 8 * width * height);
            if (mBytesVector == null)
                mBytesVector = new ByteVector(bits / 8 * width * height);
		} catch (Throwable e) {
			YMFLog.error(this, "[Render]allocate frame buffer failed: " + e.getMessage());
		}
		// Records when the buffer was last (re)allocated.
		mFirstFrameArrivedTime = System.currentTimeMillis();
		return mFrameBuffer;
	}
	
	public boolean checkDataComplete()
	{
	    return mFrameReady.get();
	}
	
	public void setYUVBufferInfo(int format, int widthY, int heightY, int widthUV, int heightUV,
			int offsetY, int offsetU, int offsetV){
		mFrameFormat = format;
		mWidthY = widthY;
		mHeightY = heightY;
		mWidthUV = widthUV;
		mHeightUV = heightUV;
		mOffsetY = offsetY;
		mOffsetU = offsetU;
		mOffsetV = offsetV;  
		
	    // The statistics window starts lazily with the first frame info.
	    if (mLastStatisticsTime == 0 )
            mLastStatisticsTime = System.currentTimeMillis();
        
	    if (!mFrameRendered.get())
	    {
	        mMissRenderFrameCount.getAndIncrement();
	    }
	    
        long now = System.currentTimeMillis();
        // Once at least 6000 ms have passed, the missed count is reported per second and reset
        // atomically; for example, 30 misses over 6000 ms gives 30*1000/6000 = 5.0.
        if (now - mLastStatisticsTime >= 6000)
        {
            StateMonitor.NotifyRenderLostRate(mStreamId, (float) (mMissRenderFrameCount.getAndSet(0)*1000)/(now-mLastStatisticsTime));
            mLastStatisticsTime = now;
        }
        
		// The timestamp is stored and the rendered flag cleared before ready is set last, so a
		// reader that sees ready also sees this frame's layout.
		mLastDecodeTimeStamp.set(TimeUtil.getTickCountLong());
		mFrameRendered.set(false);
		mFrameReady.set(true);
	}

	public void release() {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[Render][call] LoadLibarary failed, YYRenderFrameBuffer.release");
			return;
		}
		YMFLog.info(this, "[Render][call] YYRenderFrameBuffer.release");
		try {
			// Either id differing from -1 means a link is still active, so the stream is unlinked
			// first, which also clears its render statistics.
			if (mStreamId != -1 || mGroupId != -1) {
				YMFLog.warn(this, "YYRenderFrameBuffer not unlink stream, release first !");
				unLinkFromStream(mGroupId, mStreamId);
			}
			release(mContext);
		} catch (UnsatisfiedLinkError e) {
			YMFLog.error(this, "[Render][call] LoadLibarary failed, YYRenderFrameBuffer.release " + e.getMessage());
		}
		// The buffer and context are dropped only after the native release.
		mFrameBuffer = null;
		mContext = 0;
	}

	public boolean GetCurrentPictureDataRGB565(RGB565ImageWithNoPadding img) {
		boolean res = false;
		try {
			res = GetCurrentPictureDataRGB565(mContext, img);
		} catch (UnsatisfiedLinkError e) {
			YMFLog.error(this, "[Render][call] LoadLibarary failed, YYRenderFrameBuffer.GetCurrentPictureDataRGB565 " + e.getMessage());
		}
		return res;
	}

	private native boolean GetCurrentPictureDataRGB565(long context,
			RGB565ImageWithNoPadding img);

	/**
	 * Holder passed to the native RGB565 snapshot call; setImage stores the array reference as
	 * given.
	 */
	public static class RGB565ImageWithNoPadding {
		public byte[] mData;
		public int mWidth;
		public int mHeight;

		public void setImage(byte[] data, int width, int height) {
			mData = data;
			mWidth = width;
			mHeight = height;
		}
	};
	
	public interface newYUVFrameArrivedCallBack {
	    public void onNewYUVFrameArrive();
	 }

	/**
	 * The flag is always stored, but the callback fires only when a new frame is flagged and a
	 * callback has been registered.
	 */
	public void setMissRenderFlag(boolean miss, boolean newArrivedFrame)
	{
		mMissRenderFlag.set(miss);
		if(newArrivedFrame && mCallback != null) {
		    mCallback.onNewYUVFrameArrive();
		}
	}
	
	public boolean getMissRenderFlag()
	{
		return mMissRenderFlag.get();
	}
	
	@Override
	public long getContext() {
		return mContext;
	}

	private native long createRenderFrameBufferContext(boolean GPUFormatConvert);

	private native int getCurFramePts(long context);

	private native int linkToVideoStream(long context, long userGroupId, long streamId);

	private native int unLinkFromVideoStream(long context, long userGroupId, long streamId);

	private native boolean renderFrame(long context);
	
	private native boolean newFrameArrived(long context);
	
	private native boolean setFrameRendered(long context);

	private native void release(long context);

	public static native int LoadTest();
	
	/**
	 * Reusable byte storage for pushVideoFrameOut, created by createByteBufferIfNeed.
	 */
	public ByteVector mBytesVector = null;
	
	/**
	 * Needs createByteBufferIfNeed to have run first so that mBytesVector exists; it copies
	 * width*height*3/2 bytes (for 640x360, 345600 bytes), the size of an 8-bit 4:2:0 frame.
	 */
	public void pushVideoFrameOut() {
        mBytesVector.reserve(mWidth*mHeight*3/2);
        // Rewinding makes the copy start at byte 0 whatever position earlier reads left.
        this.mFrameBuffer.rewind();
        this.mFrameBuffer.get(mBytesVector.getBytes(), 0, mWidth*mHeight*3/2);
        // Passes the high 32 bits of the stream id and the current pts, then acknowledges the
        // frame to the native context.
        YYVideoLibMgr.instance().onDecodedFrameData(mStreamId>>32, mWidth, mHeight, mBytesVector.getBytes(), mWidth*mHeight*3/2, getCurFramePts());
        setFrameRendered();
	}
}
