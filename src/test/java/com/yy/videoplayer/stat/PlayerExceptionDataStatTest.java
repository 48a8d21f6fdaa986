/*
 * Checks how PlayerExceptionDataStat turns an exception report into a field map for the registered
 * callback, and how it drops repeats. One push form takes a caller's field map, and the other
 * takes a kind, an exception id and a message; the stat adds version, device, time and decode-id
 * fields to both. A repeat of the same stream and id within 5 seconds is dropped, and a push made
 * while no callback is set still starts that window. The instance is shared, so the callback is
 * cleared in finally.
 */
package com.yy.videoplayer.stat;

import android.os.Build;

import com.yy.videoplayer.utils.InfoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlayerExceptionDataStatTest {
    @Test
    public void pushesReachTheCallbackOncePerStreamAndIdIn5Seconds() {
        final List<HashMap<String, Object>> sent = new ArrayList<HashMap<String, Object>>();
        PlayerExceptionDataStat stat = PlayerExceptionDataStat.getInstance();
        PlayerDataStatCallback callback = new PlayerDataStatCallback() {
            public void onPushExceptionForHiido(long streamId, String tableName, HashMap<String, Object> map) {
                assertEquals("mobilevideoexceptionstatist", tableName);
                // Each map carries its stream id under dr7.
                assertEquals(streamId, map.get("dr7"));
                sent.add(new HashMap<String, Object>(map));
            }
        };
        stat.setPlayerDataStatCallback(callback);
        try {
            // Registers decode id 7 for stream 4301, which the next push reports as dr4.
            stat.putVideoDecodeIdToStat(4301, 7);
            HashMap<String, Object> fields = new HashMap<String, Object>();
            fields.put("dr0", "blocked");
            stat.pushPlayerExceptionDataStat(4301, fields);
            HashMap<String, Object> map = sent.get(0);
            assertEquals(InfoUtil.getVersionName(), map.get("dr14"));
            assertEquals("1", map.get("dr3"));
            assertEquals(7, map.get("dr4"));
            assertEquals("blocked", map.get("dr0"));
            // The time field is URL-encoded, so the space between date and time becomes a plus and
            // each colon becomes %3A.
            assertTrue(((String) map.get("dr11")).matches("\\d{4}-\\d\\d-\\d\\d\\+\\d\\d%3A\\d\\d%3A\\d\\d"));
            assertEquals(VideoDataStatHelper.toURLEncoded(Build.VERSION.RELEASE), map.get("dr1"));
            assertEquals("1", map.get("dr2"));
            assertEquals(VideoDataStatHelper.toURLEncoded(Build.MODEL), map.get("dr8"));
            assertEquals(1, map.get("dr13"));

            stat.pushPlayerExceptionDataStat(4302, PlayerExceptionDataStat.REDERN, PlayerExceptionDataStat.RenderExceptionID.RENDER_ERROR, "no surface");
            map = sent.get(1);
            // dr3 is "1" for the field-map form and "2" for this kind-and-id form.
            assertEquals("2", map.get("dr3"));
            assertEquals("102", map.get("dr5"));
            // The message is URL-encoded, so its space becomes a plus.
            assertEquals("no+surface", map.get("dr6"));
            stat.pushPlayerExceptionDataStat(4302, PlayerExceptionDataStat.REDERN, PlayerExceptionDataStat.RenderExceptionID.RENDER_ERROR, "again");
            // The same stream and id within 5 seconds is dropped, so nothing new is sent.
            assertEquals(2, sent.size());
            stat.pushPlayerExceptionDataStat(4302, PlayerExceptionDataStat.REDERN, PlayerExceptionDataStat.RenderExceptionID.DEINIT_ERROR, "");
            // A different id on the same stream passes, and its empty message stays empty.
            assertEquals(3, sent.size());
            assertEquals("", sent.get(2).get("dr6"));

            stat.setPlayerDataStatCallback(null);
            stat.pushPlayerExceptionDataStat(4303, fields);
            stat.pushPlayerExceptionDataStat(4303, PlayerExceptionDataStat.DECODE, PlayerExceptionDataStat.DecodeExceptionID.DECODER_BLOCK, "lost");
            stat.setPlayerDataStatCallback(callback);
            // the call made without a callback started the stream's 5 s window for that id
            stat.pushPlayerExceptionDataStat(4303, PlayerExceptionDataStat.DECODE, PlayerExceptionDataStat.DecodeExceptionID.DECODER_BLOCK, "lost");
            assertEquals(3, sent.size());
        } finally {
            // Clears the shared callback so later tests do not receive these pushes.
            stat.setPlayerDataStatCallback(null);
        }
    }
}
