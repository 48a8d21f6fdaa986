/*
 * Gathers playback timing figures for statistics and formats values for URL parameters.
 * addPtsToList fills per-stream lists of frame gaps inside a three-second window, and getFluency
 * turns the spread of those gaps into a score. clearPtsTimes drops one stream's list and resets
 * the timing shared by all streams. putRenderTime stores render times, which getRenderTime reads
 * as a mean and getMaxRenderTime as a maximum, each resetting what it reads. The other helpers
 * sort and join parameters, URL-encode text, and report the OS release and the current time.
 */
package com.yy.videoplayer.stat;

import android.os.Build;

import com.yy.videoplayer.utils.YMFLog;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VideoDataStatHelper {
    private static final String TAG = "VideoHiidoStatUtil";

    //私有变量
    private static ConcurrentHashMap<Long, Object> mFluency = new ConcurrentHashMap<Long, Object>();

    /**
     * Wall-clock time of the previous addPtsToList call, shared by all streams; zero means no
     * earlier call.
     */
    private static long mTempPtsTime;

    /**
     * Start of the current collection window, shared by all streams; zero until the first window
     * opens.
     */
    private static long mTempPtsStatTime;

    //数据统计时间间隔
    private static final int DIS_TIME = 3000;

    /**
     * Largest render time since the last getMaxRenderTime call.
     */
    private static long mMaxRenderTime = 0;
    /**
     * Render times collected since the last getRenderTime call.
     */
    private static ArrayList<Long> mRenderTime = new ArrayList<Long>();

    /**
     * Returns the coefficient of variation of the stored gaps times 100, clamped to 0..1000, or -1
     * when there are fewer than two gaps. For example, gaps 20 and 60 give mean 40, deviation 20
     * and ratio 0.5, so 50; equal gaps give 0.
     */
    public static int getFluency(long streamId) {
        double ptsDiff[] = null;
        double fluency = -1;
        synchronized (mFluency) {
            // Creates and stores an empty list for an unseen stream as a side effect.
            ArrayList<Long> ptsList = createPtsList(streamId);
            if (ptsList == null || ptsList.size() <= 1) {
                return -1;
            }
            ptsDiff = new double[ptsList.size()];
            for (int i = 0; i < ptsList.size(); i++) {
                ptsDiff[i] = ptsList.get(i);
            }
        }
        if (ptsDiff == null) {
            return (int) fluency;
        }
        int length = ptsDiff.length;
        double sum = 0;
        for (int i = 0; i < length; i++) {
            sum += ptsDiff[i];
        }
        // If every gap is zero, the mean below would be zero and the division undefined, so the
        // score is 0.
        if (sum == 0) {
            return 0;
        }
        double dAve = sum / length;
        double dVar = 0;
        for (int i = 0; i < length; i++) {
            dVar += ((ptsDiff[i] - dAve) * (ptsDiff[i] - dAve));
        }
        // Population deviation: the sum is divided by the count, not the count minus one.
        double deviation = Math.sqrt(dVar / length);
        fluency = deviation / dAve;

        int fluencyInt = (int) (fluency * 100);
        if (fluencyInt < 0) {
            fluencyInt = 0;
        } else if (fluencyInt > 1000) {
            fluencyInt = 1000;
        }
        return fluencyInt;
    }

    public static void addPtsToList(long streamId, long pts) {

        synchronized (mFluency) {
            // The pts argument is replaced by the current time, so the list holds wall-clock gaps
            // between calls rather than stream timestamps.
            pts = System.currentTimeMillis();
            ArrayList<Long> ptsList = createPtsList(streamId);
            long diff = pts - mTempPtsTime;
            // After a reset, the first call only records the time. Later calls append the gap
            // while less than DIS_TIME has passed since the window opened; otherwise they empty
            // the list and open a new window without adding that gap. Because the window start is
            // zero after a reset, the second call opens the window.
            if (mTempPtsTime != 0) {
                if (System.currentTimeMillis() - mTempPtsStatTime < DIS_TIME) {
                    ptsList.add(diff);
                } else {
                    ptsList.clear();
                    mTempPtsStatTime = System.currentTimeMillis();
                }
            }
            mTempPtsTime = pts;
        }
    }

    private static ArrayList<Long> createPtsList(long streamId) {
        ArrayList<Long> ptsList = (ArrayList<Long>) mFluency.get(streamId);
        if (ptsList == null) {
            ptsList = new ArrayList<Long>();
            mFluency.put(streamId, ptsList);
        }
        return ptsList;
    }

    /**
     * Mean of the render times since the previous call, as text. The list is then emptied, so each
     * call covers a fresh batch, and with no samples it returns "0.0".
     */
    public static String getRenderTime() {
        float meanTime = 0;
        synchronized (mRenderTime) {
            if (mRenderTime != null) {
                int size = mRenderTime.size();
                float subTime = 0;
                for (int i = 0; i < size; i++) {
                    long renderTime = mRenderTime.get(i);
                    subTime += renderTime;
                }
                if (size > 0) {
                    meanTime = subTime / size;
                }
            }
            mRenderTime.clear();
        }
        return meanTime + "";
    }

    /**
     * The class lock guards the maximum; the list has its own lock, shared with getRenderTime.
     */
    public static synchronized void putRenderTime(long renderTime) {
        if (renderTime > mMaxRenderTime) {
            mMaxRenderTime = renderTime;
        }
        synchronized (mRenderTime) {
            mRenderTime.add(renderTime);
        }
    }

    /**
     * Returns the maximum as text and resets it to 0, so the next call reports only newer samples.
     */
    public static synchronized String getMaxRenderTime() {
        String maxRenderTime = mMaxRenderTime + "";
        mMaxRenderTime = 0;
        return maxRenderTime;
    }

    /**
     * Also resets the shared timing fields, so the next addPtsToList for any stream starts over.
     */
    public static void clearPtsTimes(long streamId) {
        synchronized (mFluency) {
            mFluency.remove(streamId);
            mTempPtsStatTime = 0;
            mTempPtsTime = 0;
        }
    }


    /**
     * 参数拼接放到url后面
     *
     * @param paramValues 拼接参数 对参数进行字典排序
     * @return String
     */
    public static String getParamsOrderByKey(Map<String, Object> paramValues) {
        // Each sorted key adds "&key=value", so {b=2, a=1} gives "&a=1&b=2", an empty map gives an
        // empty string, and a null value prints as "null".
        String params = "";

        List<String> paramNames = new ArrayList<String>(paramValues.size());
        paramNames.addAll(paramValues.keySet());
        Collections.sort(paramNames);

        for (String paramName : paramNames) {
            params += "&" + paramName + "=" + paramValues.get(paramName);
        }

        return params;
    }

    /**
     * URLEncoder
     *
     * @param paramString parameter
     * @return String
     */
    public static String toURLEncoded(String paramString) {
        if (paramString == null || paramString.equals("")) {
            return "";
        }

        try {
            // Bytes in the platform default charset are read back as UTF-8 and then
            // percent-encoded; on failure the error is logged and an empty string is returned.
            return URLEncoder.encode(new String(paramString.getBytes(), "UTF-8"), "UTF-8");
        } catch (Exception e) {
            YMFLog.error(TAG, "Exception: " + e.toString());
        }

        return "";
    }

    /**
     * 返回手机Android版本Release
     *
     * @return String
     */
    public static String getAndroidInfo() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 返回URL编码后的当前时间，格式如下2012-08-14 13:01:00
     *
     * @return String
     */
    public static String getCurrentTime() {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = formatter.format(currentTime);
        // Encoding turns the space into "+" and each colon into "%3A".
        dateString = toURLEncoded(dateString);
        return dateString;
    }

}
