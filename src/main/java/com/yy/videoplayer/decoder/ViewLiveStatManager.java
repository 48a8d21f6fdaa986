package com.yy.videoplayer.decoder;

import java.util.HashMap;

public class ViewLiveStatManager {
    private static final ViewLiveStatManager sInstance = new ViewLiveStatManager();

    public static class StatVideoHeaderInfo {
        public int width;
        public int height;

        public StatVideoHeaderInfo(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static ViewLiveStatManager getInstace() {
        return sInstance;
    }

    public void notifyEventTime(int event, int viewKind) {
        notifyEventTime(event, viewKind, null);
    }

    public void notifyEventTime(int event, int viewKind, StatVideoHeaderInfo info) {
    }

    public void reportFrameEvent(int event) {
    }

    public void reportDecError(int error) {
    }

    public HashMap<String, Object> getLiveStatContent() {
        return new HashMap<String, Object>();
    }

    public void clear() {
    }
}
