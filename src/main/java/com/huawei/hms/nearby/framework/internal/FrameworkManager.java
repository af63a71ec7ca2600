package com.huawei.hms.nearby.framework.internal;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands the SDK's message callbacks to the app on the main thread. init() sets it up; the
 * notifiers post through it.
 */
public final class FrameworkManager {
    private static final FrameworkManager INSTANCE = new FrameworkManager();

    private volatile Handler mainHandler;

    private FrameworkManager() {
    }

    public static FrameworkManager getInstance() {
        return INSTANCE;
    }

    public boolean isReady() {
        return mainHandler != null;
    }

    public void init() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /** Runs task on the main thread; init() must have run. */
    public void post(Runnable task) {
        mainHandler.post(task);
    }
}
