package com.huawei.hms.nearby;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the SDK's delayed work (such as a put's timeout) on the main thread.
 */
public final class DelayedTaskScheduler {
    private static final DelayedTaskScheduler INSTANCE = new DelayedTaskScheduler();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private DelayedTaskScheduler() {
    }

    public static DelayedTaskScheduler getInstance() {
        return INSTANCE;
    }

    public void postDelayed(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    /** Drops the pending work posted with token (an engine), not yet run. */
    public void cancel(Object token) {
        handler.removeCallbacksAndMessages(token);
    }
}
