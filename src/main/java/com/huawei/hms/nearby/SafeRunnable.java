package com.huawei.hms.nearby;

/**
 * Runs a task and logs what it throws instead of letting it escape, so a periodic task keeps its
 * schedule and a pool thread is not lost.
 */
public class SafeRunnable implements Runnable {
    private final Runnable task;

    public SafeRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (RuntimeException e) {
            Logger.e("SafeRunnable", "task failed: " + StackTraceUtils.getStackTrace(e));
        }
    }
}
