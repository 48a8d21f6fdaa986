package com.yy.videoplayer.videoview;

import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Relays the main thread's Choreographer frames to every registered notifier, while any is
 * registered. Notifiers register from their own threads.
 */
public class VsyncRelay implements Choreographer.FrameCallback {
    public interface VsyncNotifier {
        void OnVsyncArrived(long frameTimeNanos);
    }

    private static final VsyncRelay sInstance = new VsyncRelay();

    /**
     * Copy-on-write lets doFrame iterate while other threads register. Each pass sees the list as
     * it was when the pass began.
     */
    private final CopyOnWriteArrayList<VsyncNotifier> mNotifiers = new CopyOnWriteArrayList<VsyncNotifier>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static VsyncRelay getInstance() {
        return sInstance;
    }

    public void RegisterVsyncNotifier(VsyncNotifier notifier) {
        // addIfAbsent keeps a notifier registered twice from being called twice a frame.
        mNotifiers.addIfAbsent(notifier);
        // Choreographer.getInstance belongs to the calling looper thread, so the callback is
        // posted from the main thread.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                postFrameCallbackIfNeed();
            }
        });
    }

    public void UnRegisterVsyncNotifier(VsyncNotifier notifier) {
        // The pending callback is not cancelled here. The next doFrame finds the list empty and
        // stops reposting.
        mNotifiers.remove(notifier);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        for (VsyncNotifier notifier : mNotifiers) {
            // Notifiers are called on the main thread and must not block it.
            notifier.OnVsyncArrived(frameTimeNanos);
        }
        postFrameCallbackIfNeed();
    }

    /**
     * Runs on the main thread only.
     */
    private void postFrameCallbackIfNeed() {
        if (!mNotifiers.isEmpty()) {
            // a pending callback is replaced, never doubled, and one lost with its Choreographer is renewed
            Choreographer.getInstance().removeFrameCallback(this);
            Choreographer.getInstance().postFrameCallback(this);
        }
    }
}
