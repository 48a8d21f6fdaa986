/*
 * Builds exception reports for the player and hands them to a registered callback as one flat
 * key/value map. A single lazily created instance fills a shared static map with device fields.
 * The decoder setters add their latest values to that map. Each push writes stream, module and
 * time fields plus the caller's details, then passes that same map to the callback. Keys set
 * earlier stay in the map, so a report carries every field recorded before it. Without a callback,
 * reports are only logged, and the text-based push also drops repeats of the same stream and
 * exception within five seconds.
 */
package com.yy.videoplayer.stat;

import android.os.Build;
import android.support.annotation.NonNull;

import com.yy.videoplayer.utils.InfoUtil;
import com.yy.videoplayer.utils.YMFLog;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class PlayerExceptionDataStat {

    private static final String TAG = "PlayerExceptionDataStat";

    /**
     * Lazily created single instance returned by getInstance.
     */
    private static PlayerExceptionDataStat mInstance;

    /**
     * Report fields shared by every push. Insertion order is kept, and entries are overwritten but
     * never removed, so values from earlier calls go out with later reports.
     */
    private static LinkedHashMap<String, Object> mPlayerExceptionHashMap = new LinkedHashMap<String, Object>();

    /**
     * Decoder id per stream id, read when the map-based push fills the decode id field.
     */
    private static HashMap<Long, Object> mDecodeIdHashMap = new HashMap<Long, Object>();

    /**
     * Receiver of every report. It is static, so the value set through the instance is the one all
     * pushes use.
     */
    private static PlayerDataStatCallback mPlayerDataStatCallback;

    /**
     * Time in milliseconds of the last accepted text-based push, per key built from stream id and
     * exception id.
     */
    private HashMap<String, Long> mLastPushTimeMap = new HashMap<String, Long>();

    private String mStringId;

    private static final String TABLE_NAME = "mobilevideoexceptionstatist";

    public static final String DECODE = "1";

    public static final String REDERN = "2";

    private static final String AUDIENCE = "1";

    private static final int OS = 1;

    /**
     * Minimum gap in milliseconds between two accepted text-based pushes with the same key.
     */
    private static final int UPLOAD_TIME = 5000;

    public interface PlayerExceptionInfoKey {
        String DECODER_STATE = "dr0";
        String SYSTEM_INFO = "dr1";
        String VIDEO_TYPE = "dr2";
        String MODULE_TYPE = "dr3";
        String VIDEO_DECODE_ID = "dr4";
        String EXCEPTION_ID = "dr5";
        String EXCEPTION_REASON = "dr6";
        String STREAM_ID = "dr7";
        String MODEL = "dr8";
        String LastOutputPts = "dr9";
        String DTS = "dr10";
        String UPLOAD_TIME = "dr11";
        String RESOLUTION = "dr12";
        String OS = "dr13";
        String APP_VERSION = "dr14";
        String LastInputPts = "dr15";
    }

    public interface DecodeExceptionID {
        String DECODER_BLOCK = "0";
        String DECODER_EXCEPTION = "1";
        String RESET_EXCEPTION = "2";
        String DECODE_HARD_CHANGE_SOFT = "3";
        String DECODE_INIT_CODEC_ERROR = "4";
        String DECODE_DEQUEUE_BUFFER_ERROR = "5";
    }

    public interface RenderExceptionID {
        String INIT_ERROR = "101";
        String RENDER_ERROR = "102";
        String DEINIT_ERROR = "103";
    }

    /**
     * Double-checked creation: the unlocked test skips the lock once the instance exists, and the
     * second test inside the lock stops two racing callers from both constructing it.
     */
    public static PlayerExceptionDataStat getInstance() {
        if (mInstance == null) {
            synchronized (PlayerExceptionDataStat.class) {
                if (mInstance == null) {
                    mInstance = new PlayerExceptionDataStat();
                }
            }
        }
        return mInstance;
    }

    /**
     * Fills the shared map with device fields when the single instance is built.
     */
    private PlayerExceptionDataStat() {
        initInfo();
    }

    public PlayerDataStatCallback getPlayerDataStatCallback() {
        return mPlayerDataStatCallback;
    }

    public void setPlayerDataStatCallback(PlayerDataStatCallback playerDataStatCallback) {
        this.mPlayerDataStatCallback = playerDataStatCallback;
    }

    public String getStringId() {
        return mStringId;
    }

    public void setStringId(String stringId) {
        this.mStringId = stringId;
    }

    public synchronized void putVideoDecodeIdToStat(long streamId, int videoDecodeId) {
        YMFLog.info(this, "putAudiencePowerInfo putVideoDecodeIdToStat:" + this);
        // Later map-based pushes for this stream copy this id into the report; a second call for
        // the same stream replaces it.
        mDecodeIdHashMap.put(streamId, videoDecodeId);
    }

    @NonNull
    public synchronized void pushPlayerExceptionDataStat(long streamID, HashMap<String, Object> hashMap) {
        // Without a callback, the shared map is left unchanged and only the missing callback is
        // logged.
        if (mPlayerDataStatCallback != null) {
            Object videoDecodeId = mDecodeIdHashMap.get(streamID);
            mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.APP_VERSION, InfoUtil.getVersionName());
            mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.STREAM_ID, streamID);
            mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.MODULE_TYPE, AUDIENCE);
            mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.UPLOAD_TIME, VideoDataStatHelper.getCurrentTime());
            // Null when the stream was never registered through putVideoDecodeIdToStat; the
            // LinkedHashMap then stores null as the value.
            mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.VIDEO_DECODE_ID, videoDecodeId);
            // Copied last, so any caller entry with the same key, such as the stream id, overrides
            // the fields set above.
            mPlayerExceptionHashMap.putAll(hashMap);
            // The shared map itself is passed, not a copy.
            mPlayerDataStatCallback.onPushExceptionForHiido(streamID, TABLE_NAME, mPlayerExceptionHashMap);
            YMFLog.error(TAG, "exception data, " + mPlayerExceptionHashMap.toString());
        } else {
            YMFLog.error(TAG, "PlayerDataStatCallback is null");
        }
    }

    /**
     * 上传异常信息，同一流的同一异常在间隔时间内只上传一次
     *
     * @param streamID         流ID
     * @param moduleType       模块类型
     * @param exceptionID      异常ID
     * @param exceptionReasion 异常原因
     */
    @NonNull
    public synchronized void pushPlayerExceptionDataStat(long streamID,
                                                         String moduleType,
                                                         String exceptionID,
                                                         String exceptionReasion) {
        // Throttle: if the same key was seen before, a push less than UPLOAD_TIME later is dropped
        // without moving its timestamp. For example, pushes at 0, 3000 and 5000 ms send the first
        // and third, because at 5000 the elapsed time is no longer below 5000.
        if (mLastPushTimeMap != null) {
            // The key is the stream id and exception id joined as text, so stream 42 with
            // exception "1" gives "421".
            Object object = mLastPushTimeMap.get(streamID + exceptionID);
            if (object != null) {
                long elapsed = System.currentTimeMillis() - (long) object;
                if (elapsed < UPLOAD_TIME) {
                    return;
                }
            }
        }
        // Recorded before the callback check, so an accepted push that finds no callback still
        // starts a new window.
        mLastPushTimeMap.put(streamID + exceptionID, System.currentTimeMillis());

        if (mPlayerDataStatCallback != null) {
            HashMap<String, Object> decodeExceptionInfo = new HashMap<String, Object>();
            decodeExceptionInfo.put(PlayerExceptionInfoKey.EXCEPTION_ID, exceptionID);
            // The reason is URL-encoded; a null or empty reason becomes an empty string.
            decodeExceptionInfo.put(PlayerExceptionInfoKey.EXCEPTION_REASON, VideoDataStatHelper.toURLEncoded(exceptionReasion));
            // Unlike the map-based push, this one does not refresh the app version or the decode
            // id, so those keep whatever was stored earlier.
            mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.STREAM_ID, streamID);
            mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.MODULE_TYPE, moduleType);
            mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.UPLOAD_TIME, VideoDataStatHelper.getCurrentTime());
            mPlayerExceptionHashMap.putAll(decodeExceptionInfo);
            mPlayerDataStatCallback.onPushExceptionForHiido(streamID, TABLE_NAME, mPlayerExceptionHashMap);
            YMFLog.error(TAG, "exception data, " + mPlayerExceptionHashMap.toString());
        } else {
            YMFLog.error(TAG, "PlayerDataStatCallback is null");
        }
    }

    public synchronized void setDecoderID(String decoderID) {
        // Stored as text in the same field that map-based pushes overwrite with the per-stream id.
        mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.VIDEO_DECODE_ID, decoderID);
    }

    private void initInfo() {
        // System info and model are URL-encoded; video type and OS are fixed values.
        mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.SYSTEM_INFO, VideoDataStatHelper.toURLEncoded(VideoDataStatHelper.getAndroidInfo()));
        mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.VIDEO_TYPE, "1");
        mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.OS, OS);
        mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.MODEL, VideoDataStatHelper.toURLEncoded(Build.MODEL));
    }

    public synchronized void setDecoderPTS(String pts) {
        // Latest output pts; it is sent with every later push until replaced.
        mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.LastOutputPts, pts);
    }

    public synchronized void setDecoderInputPTS(String pts) {
        mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.LastInputPts, pts);
    }

    public synchronized void setDecoderDTS(String dts) {
        mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.DTS, dts);
    }

    public synchronized void setDecoderResolution(long resolution) {
        // Kept as text, so 1080 becomes "1080".
        mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.RESOLUTION, resolution + "");
    }
}
