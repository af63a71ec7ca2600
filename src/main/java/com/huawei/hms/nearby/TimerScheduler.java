package com.huawei.hms.nearby;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One daemon timer thread for delayed engine tasks, started by ensureStarted on first need.
 */
public final class TimerScheduler {
    private static Timer timer;

    private TimerScheduler() {
    }

    public static synchronized void ensureStarted() {
        if (timer == null) {
            timer = new Timer("NearbyTimerScheduler", true);
        }
    }

    /**
     * Runs task once after delayMs and returns it, so the caller can cancel it.
     */
    public static synchronized TimerTask schedule(TimerTask task, long delayMs) {
        ensureStarted();
        timer.schedule(task, delayMs);
        return task;
    }
}
