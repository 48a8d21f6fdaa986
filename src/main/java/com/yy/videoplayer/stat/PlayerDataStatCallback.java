/*
 * Receives one stream's exception report with its table name and fields.
 */
package com.yy.videoplayer.stat;

import java.util.HashMap;

public interface PlayerDataStatCallback {
    void onPushExceptionForHiido(long streamId, String tableName, HashMap<String, Object> map);
}
