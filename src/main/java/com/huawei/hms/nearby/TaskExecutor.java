package com.huawei.hms.nearby;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The engine's shared background runner: execute runs a task on a pool thread at once, schedule
 * hands a TimerTask to the engine's timer thread.
 */
public final class TaskExecutor {
    private static final TaskExecutor INSTANCE = new TaskExecutor();

    private final ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("NearbyTask"));

    private final Timer timer = new Timer("NearbyTimer", true);

    private TaskExecutor() {
    }

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    /**
     * Runs the task on the timer thread as soon as it is free; a cancelled task does not run.
     */
    public void schedule(TimerTask task) {
        timer.schedule(task, 0);
    }
}
