/*
 * Gathers per-stream video playback statistics and turns them into one parameter string for
 * reporting. Setters such as setBitRate and putRenderFrameRateToStat store the latest value per
 * stream id in static maps. getAudienceVideoData copies those values, device and CPU details and
 * the live stat manager's content into one shared LinkedHashMap, then serializes it through
 * VideoDataStatHelper. Render timestamps fed to putVideoRenderPtsStatistics are grouped into
 * windows of just over 1000 in a single shared VideoRenderTimeStamp. The per-window mean and max
 * gaps are flushed as strings into per-stream maps, which the next report reads.
 */
package com.yy.videoplayer.stat;

import android.os.Build;

import com.yy.videoplayer.VideoPlayer;
import com.yy.videoplayer.decoder.ViewLiveStatManager;
import com.yy.videoplayer.utils.CPUTool;
import com.yy.videoplayer.utils.YMFLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class VideoPlayerDataStat {

    private static String TAG = "VideoPlayerDataStat";

    /**
     * Created lazily by getInstance. All the maps are static, so every instance reads and writes
     * the same data.
     */
    private static VideoPlayerDataStat mInstance;

    /**
     * Holds the report being assembled and keeps insertion order. Nothing in this class clears it,
     * so a key put for one call or stream stays in later reports until it is overwritten.
     */
    private static LinkedHashMap<String, Object> mAudienceHashMap = new LinkedHashMap<>();
    /**
     * Holds the latest value per stream id. Each put replaces the previous value for that id, and
     * entries are never removed here.
     */
    private static HashMap<Long, Object> mRenderMap = new HashMap<>();
    private static HashMap<Long, Object> mLostRenderMap = new HashMap<>();
    private static HashMap<Long, Object> mIsBlueRayMap = new HashMap<>();
    private static HashMap<Long, Object> mBitRateMap = new HashMap<>();
    private static HashMap<Long, Object> mDecodeDelayFrameCountMap = new HashMap<>();
    private static HashMap<Long, Object> mFirstFramePreparedDeltaTimeMap = new HashMap<>();
    private static HashMap<Long, Object> mFirstFrameArrive2RenderDeltaTimeMap = new HashMap<>();
    private static HashMap<Long, Object> mDecodeIdHashMap = new HashMap<>();

    /**
     * Dash-joined window results written by updateVideoRenderPtsDiff and keyed by stream id. They
     * change only on a flush.
     */
    private static ConcurrentHashMap<Long, Object> mVideoRenderPtsMeanDiffMap = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<Long, Object> mVideoRenderPtsMaxDiffMap = new ConcurrentHashMap<>();

    /**
     * Number of completed windows collected before putVideoRenderPtsStatistics flushes. The lists
     * are sized to twice this, so they never need to resize before a flush.
     */
    private static final int mStaticsCycle = 20;
    /**
     * One window state shared by every stream: the timestamps are not keyed by stream id. Calls
     * for two streams at once feed the same window, and a flush stores the results under whichever
     * stream id triggered it.
     */
    private static VideoRenderTimeStamp mVideoRenderTimeStamp;

    static {
        mVideoRenderTimeStamp = new VideoRenderTimeStamp();
    }

    /**
     * Guards the fields and lists of mVideoRenderTimeStamp. Java monitors are reentrant, so the
     * nested synchronized blocks below on this same lock do not block.
     */
    private Object syncLock = new Object();

    /**
     * Holds the running state of the current window plus the completed window results. During a
     * window, mMeanTimeStampDiffPerSecond holds the sum of gaps, not a mean; it becomes the mean
     * only when the window closes. mFpsCount counts gaps, so the seeding frame is not included.
     */
    public static class VideoRenderTimeStamp {
        public List<Long> mVideoRenderPtsMaxDiffList = new ArrayList<>(mStaticsCycle*2);
        public List<Long> mVideoRenderPtsMeanDiffList = new ArrayList<>(mStaticsCycle*2);
        public long mStartStamp = 0 ;
        public long mLastStamp = 0 ;
        public int mFpsCount = 0 ;
        public long mMeanTimeStampDiffPerSecond = 0 ;
        public long mMaxTimeStampDiffPerSecond = 0 ;
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static VideoPlayerDataStat getInstance() {
        if (mInstance == null) {
            mInstance = new VideoPlayerDataStat();
        }
        return mInstance;
    }

    /**
     * Blu ray type.
     */
    public enum BluRayType {

        /**
         * 非高清
         */
        Non_BluRay,

        /**
         * 高清
         */
        BluRay
    }

    /**
     * The stored id is reported under VideoDecodeId; a later call for the same stream replaces it.
     */
    public void putVideoDecodeIdToStat(long streamId, int decodeId) {
        YMFLog.info(this, "putAudiencePowerInfo putVideoDecodeIdToStat:" + this);
        mDecodeIdHashMap.put(streamId, decodeId);
    }

    /**
     * Builds the report string for one stream. Keys with no stored value for the stream are
     * skipped, with two exceptions: IsBluRay falls back to -1, and the two first-frame deltas are
     * put even when absent, so they may be null.
     */
    public String getAudienceVideoData(long streamId) {
        Object obj = mRenderMap.get(streamId);
        if (obj != null) {
            mAudienceHashMap.put(AudienceHiidoStatInfoKey.RenderFrameRate, obj);
        }

        obj = mLostRenderMap.get(streamId);
        if (obj != null) {
            mAudienceHashMap.put(AudienceHiidoStatInfoKey.LostRenderFrame, obj);
        }

        int nRet = -1;
        obj = mIsBlueRayMap.get(streamId);
        if (obj != null) {
            nRet = (int) obj;
        }
        mAudienceHashMap.put(AudienceHiidoStatInfoKey.IsBluRay, nRet);

        obj = mBitRateMap.get(streamId);
        if (obj != null) {
            mAudienceHashMap.put(AudienceHiidoStatInfoKey.BitRate, obj);
        }

        obj = mDecodeDelayFrameCountMap.get(streamId);
        if (obj != null) {
            mAudienceHashMap.put(AudienceHiidoStatInfoKey.DecodeDelayFrameCount, obj);
        }

        mAudienceHashMap.put(AudienceHiidoStatInfoKey.OperationSystemInfo, VideoDataStatHelper
                .toURLEncoded(getAndroidInfo()));

        mAudienceHashMap.put(AudienceHiidoStatInfoKey.DPI, VideoPlayer.getInstance()
                .getPlayerInfo(streamId, VideoPlayer.VideoPlayerInfoEnum.RESOLUTION));

        // 卡顿
        getFluencyToStat(streamId);

        // The live stat content is merged after the per-stream values, so its keys overwrite any
        // same-named entries put above.
        HashMap hashMap = ViewLiveStatManager.getInstace().getLiveStatContent();
        if (hashMap != null) {
            mAudienceHashMap.putAll(hashMap);
        }

        // These render times come from VideoDataStatHelper without a stream id, unlike the
        // per-stream values above.
        mAudienceHashMap.put(AudienceHiidoStatInfoKey.RenderAVGTime, VideoDataStatHelper.getRenderTime());
        mAudienceHashMap.put(AudienceHiidoStatInfoKey.RenderMaxTime, VideoDataStatHelper.getMaxRenderTime());
        mAudienceHashMap.put(AudienceHiidoStatInfoKey.DecodeCreate2Arrive, mFirstFramePreparedDeltaTimeMap.get(streamId));
        mAudienceHashMap.put(AudienceHiidoStatInfoKey.Decode2Render, mFirstFrameArrive2RenderDeltaTimeMap.get(streamId));

        // CPU信息
        mAudienceHashMap.put(AudienceHiidoStatInfoKey.CpuName, CPUTool.getCpuInfo());

        // 频率
        mAudienceHashMap.put(AudienceHiidoStatInfoKey.CpuFrequency, CPUTool.getCurCpuFreq());

        mAudienceHashMap.put(AudienceHiidoStatInfoKey.CpuMaxFrequency, CPUTool.getMaxCpuFreq());
        mAudienceHashMap.put(AudienceHiidoStatInfoKey.CpuMinFrequency, CPUTool.getMinCpuFreq());

        obj = mDecodeIdHashMap.get(streamId);
        if (obj != null) {
            mAudienceHashMap.put(AudienceHiidoStatInfoKey.VideoDecodeId, obj);
        }

        // These hold only what the last flush of updateVideoRenderPtsDiff stored for this stream.
        obj = mVideoRenderPtsMeanDiffMap.get(streamId) ;
        if (obj != null) {
            mAudienceHashMap.put(AudienceHiidoStatInfoKey.VideoRenderPtsMeanDiff, obj);
        }
        obj = mVideoRenderPtsMaxDiffMap.get(streamId) ;
        if (obj != null) {
            mAudienceHashMap.put(AudienceHiidoStatInfoKey.VideoRenderPtsMaxDiff, obj);
        }

        String strLiveStat = VideoDataStatHelper.getParamsOrderByKey(mAudienceHashMap);

        // The manager is cleared only after its content has been copied and the string built, so
        // each report consumes it once.
        ViewLiveStatManager.getInstace().clear();
        YMFLog.info(TAG, "upload hiido data, " + strLiveStat);
        return strLiveStat;
    }

    private static String getAndroidInfo() {
        return "系统版本:" + Build.VERSION.RELEASE;
    }

    /**
     * Skips the key when the helper returns -1. Any earlier value under Fluency then stays in
     * mAudienceHashMap and is reported again.
     */
    private void getFluencyToStat(long streamId) {
        int fluency = VideoDataStatHelper.getFluency(streamId);
        if (fluency == -1)
            return;
        mAudienceHashMap.put(AudienceHiidoStatInfoKey.Fluency, fluency);
    }

    public void putRenderFrameRateToStat(long streamId, int frameRate) {
        if (mRenderMap != null) {
            mRenderMap.put(streamId, frameRate);
        }
    }

    /**
     * The lost-frame value is a float, while the render frame rate above is an int. Each is
     * reported under its own key.
     */
    public void putLostRenderFrameToStat(long streamId, float frameRate) {
        if (mLostRenderMap != null) {
            mLostRenderMap.put(streamId, frameRate);
        }
    }

    /**
     * Flushes the completed windows into the stream's result strings before resetting, so those
     * results are kept. The gap sum and count of the unfinished window are dropped, and the next
     * putVideoRenderPtsStatistics call seeds a new window.
     */
    public void clearVideoRenderPtsStatistics(long streamId) {
        updateVideoRenderPtsDiff(streamId);
        synchronized (syncLock) {
            mVideoRenderTimeStamp.mVideoRenderPtsMaxDiffList.clear();
            mVideoRenderTimeStamp.mVideoRenderPtsMeanDiffList.clear();
            mVideoRenderTimeStamp.mFpsCount = 0;
            mVideoRenderTimeStamp.mLastStamp = 0;
            mVideoRenderTimeStamp.mStartStamp = 0;
            mVideoRenderTimeStamp.mMeanTimeStampDiffPerSecond = 0 ;
            mVideoRenderTimeStamp.mMaxTimeStampDiffPerSecond = 0 ;
        }
    }

    /**
     * Each call adds one gap to the current window, and the first call after a reset only seeds
     * the window. A window closes once ptm has moved more than 1000 past the window start.
     */
    public void putVideoRenderPtsStatistics(long streamId, long ptm, boolean bClean) {
        if (mVideoRenderTimeStamp != null) {
            synchronized (syncLock) {
                // Zero in either stamp marks an unseeded window. A ptm of 0 seeds both stamps with
                // 0, so the next call seeds again. Because this branch returns early, bClean on a
                // seeding call does not flush.
                if ( mVideoRenderTimeStamp.mStartStamp == 0 || mVideoRenderTimeStamp.mLastStamp == 0 ) {
                    mVideoRenderTimeStamp.mFpsCount = 0 ;
                    mVideoRenderTimeStamp.mLastStamp = ptm;
                    mVideoRenderTimeStamp.mStartStamp = ptm ;
                    mVideoRenderTimeStamp.mMeanTimeStampDiffPerSecond = 0 ;
                    mVideoRenderTimeStamp.mMaxTimeStampDiffPerSecond = 0 ;
                    return;
                } else {
                    // A ptm lower than the last one gives a negative gap. That lowers the sum but
                    // never the max, since the max starts at 0.
                    long timestampDiff = ptm - mVideoRenderTimeStamp.mLastStamp ;
                    if ( timestampDiff >= mVideoRenderTimeStamp.mMaxTimeStampDiffPerSecond ) {
                        mVideoRenderTimeStamp.mMaxTimeStampDiffPerSecond = timestampDiff ;
                    }
                    mVideoRenderTimeStamp.mMeanTimeStampDiffPerSecond += timestampDiff ;
                    mVideoRenderTimeStamp.mLastStamp = ptm ;
                    mVideoRenderTimeStamp.mFpsCount = mVideoRenderTimeStamp.mFpsCount+1 ;

                    // The gaps add up to ptm minus the start, so the mean is that span over the
                    // gap count, using integer division. Example: seed at 1000, then frames every
                    // 40 up to 2040 give 26 gaps summing to 1040. Since 2040 - 1000 > 1000, a mean
                    // of 40 and a max of 40 are appended, and 2040 starts the next window.
                    if ( ptm - mVideoRenderTimeStamp.mStartStamp > 1000  && mVideoRenderTimeStamp.mFpsCount != 0) {
                        mVideoRenderTimeStamp.mMeanTimeStampDiffPerSecond =
                                mVideoRenderTimeStamp.mMeanTimeStampDiffPerSecond / mVideoRenderTimeStamp.mFpsCount ;
                        mVideoRenderTimeStamp.mVideoRenderPtsMeanDiffList.add(mVideoRenderTimeStamp.mMeanTimeStampDiffPerSecond) ;
                        mVideoRenderTimeStamp.mVideoRenderPtsMaxDiffList.add(mVideoRenderTimeStamp.mMaxTimeStampDiffPerSecond) ;
                        // The closing frame becomes the new start and last stamp, so the next
                        // window counts gaps from it without a reseed.
                        mVideoRenderTimeStamp.mStartStamp = ptm ;
                        mVideoRenderTimeStamp.mLastStamp = ptm ;
                        mVideoRenderTimeStamp.mMeanTimeStampDiffPerSecond = 0 ;
                        mVideoRenderTimeStamp.mMaxTimeStampDiffPerSecond = 0 ;
                        mVideoRenderTimeStamp.mFpsCount = 0 ;
                    }
                }

                // Flushes once 20 windows have been collected, which is mStaticsCycle, or when the
                // caller asks. Afterwards the lists and the window restart from empty, and the next
                // call seeds again. All of it runs under the lock, so only one caller flushes.
                if ( mVideoRenderTimeStamp.mVideoRenderPtsMaxDiffList.size() > mStaticsCycle-1 || bClean) {
                    // updateVideoRenderPtsDiff reads the lists before they are cleared. In the
                    // other order, the stream would get empty strings.
                    updateVideoRenderPtsDiff(streamId);
                    synchronized (syncLock) {
                        mVideoRenderTimeStamp.mVideoRenderPtsMaxDiffList.clear();
                        mVideoRenderTimeStamp.mVideoRenderPtsMeanDiffList.clear();
                    }

                    // Zeroing both stamps makes the next call take the seeding branch.
                    mVideoRenderTimeStamp.mFpsCount = 0;
                    mVideoRenderTimeStamp.mLastStamp = 0;
                    mVideoRenderTimeStamp.mStartStamp = 0;
                    mVideoRenderTimeStamp.mMeanTimeStampDiffPerSecond = 0;
                    mVideoRenderTimeStamp.mMaxTimeStampDiffPerSecond = 0;
                }
            }
        }
    }

    /**
     * Joins the non-zero entries of each list, each followed by "-", and stores the strings for
     * streamId, replacing any earlier ones. Example: a mean list of 40, 0, 33 gives "40-33-".
     * Empty lists, or lists of only zeros, store an empty string, which getAudienceVideoData still
     * reports because it is not null.
     */
    public void updateVideoRenderPtsDiff(long streamId) {
        if (mVideoRenderTimeStamp != null) {
            StringBuilder meanbuilder = new StringBuilder();
            StringBuilder maxbuilder = new StringBuilder();
            synchronized (syncLock) {
                for (Long v : mVideoRenderTimeStamp.mVideoRenderPtsMeanDiffList) {
                    if ( v != 0 ) {
                        meanbuilder.append(v).append("-");
                    }
                }

                for (Long v : mVideoRenderTimeStamp.mVideoRenderPtsMaxDiffList) {
                    if ( v != 0 ) {
                        maxbuilder.append(v).append("-");
                    }
                }
            }

            mVideoRenderPtsMeanDiffMap.put(streamId, meanbuilder.toString()) ;
            mVideoRenderPtsMaxDiffMap.put(streamId, maxbuilder.toString()) ;
        }
    }

    /**
     * Stored as an int. getAudienceVideoData unboxes it, and reports -1 when nothing was set for
     * the stream.
     */
    public void setIsBlueRay(long streamId, int isBluRay) {
        if (mIsBlueRayMap != null) {
            mIsBlueRayMap.put(streamId, isBluRay);
        }
    }

    /**
     * Stored as the given string and reported as is under BitRate.
     */
    public void setBitRate(long streamId, String bitrate) {
        if (mBitRateMap != null) {
            mBitRateMap.put(streamId, bitrate);
        }
    }

    public void setDecodeDelayFrameCount(long streamId, int count) {
        if (mDecodeDelayFrameCountMap != null) {
            mDecodeDelayFrameCountMap.put(streamId, count);
        }
    }

    /**
     * The two deltas are kept in separate maps and reported under DecodeCreate2Arrive and
     * Decode2Render respectively.
     */
    public void setFirstFrameDeltaTime(long streamId, long deltaStreamPreparedTime, long deltaFirstFrameArrived2RenderedTime) {
        if (mFirstFramePreparedDeltaTimeMap != null) {
            mFirstFramePreparedDeltaTimeMap.put(streamId, deltaStreamPreparedTime);
        }
        if (mFirstFrameArrive2RenderDeltaTimeMap != null) {
            mFirstFrameArrive2RenderDeltaTimeMap.put(streamId, deltaFirstFrameArrived2RenderedTime);
        }
    }


    /**
     * The interface Audience hiido stat info key.
     */
    public interface AudienceHiidoStatInfoKey {
        /**
         * Video decode id string.
         */
        String VideoDecodeId = "dr1";

        /**
         * Render frame rate string.
         */
        String RenderFrameRate = "dr2";

        /**
         * Cpu name string.
         */
        String CpuName = "dr3";

        /**
         * Cpu frequency string.
         */
        String CpuFrequency = "dr4";

        /**
         * Operation system info string.
         */
        String OperationSystemInfo = "dr6";

        /**
         * Fluency string.
         */
        String Fluency = "dr7";

        /**
         * Dpi string.
         */
        String DPI = "dr8";

        /**
         * Lost render frame string.
         */
        String LostRenderFrame = "dr9";

        /**
         * Bit rate string.
         */
        String BitRate = "dr10";

        /**
         * Is blu ray string.
         */
        String IsBluRay = "dr11";

        /**
         * Is root string.
         */
        String IsRoot = "dr12";

        /**
         * View type string.
         */
        String ViewType = "dr13";

        /**
         * Render avg time string.
         */
        String RenderAVGTime = "dr14";

        /**
         * Render max time string.
         */
        String RenderMaxTime = "dr15";

        /**
         * Decode avg time string.
         */
        String DecodeAVGTime = "dr16";

        /**
         * Decode max time string.
         */
        String DecodeMaxTime = "dr17";

        /**
         * Decode delay frame count string.
         */
        String DecodeDelayFrameCount = "dr18";

        /**
         * Decode 2 render string.
         */
        String Decode2Render = "dr41";

        /**
         * Decode create 2 arrive string.
         */
        String DecodeCreate2Arrive = "dr42";

        /**
         * Cpu max frequency string.
         */
        String CpuMaxFrequency = "dr43";

        /**
         * Cpu min frequency string.
         */
        String CpuMinFrequency = "dr44";

        /**
         * Key for the dash-joined per-window mean gaps stored by updateVideoRenderPtsDiff.
         */
        String VideoRenderPtsMeanDiff  = "dr46";

        /**
         * Key for the matching dash-joined per-window max gaps.
         */
        String VideoRenderPtsMaxDiff  = "dr47";
    }

}
