/*
 * Shared scheduled thread pool sized from EngineConfig: 0 core threads, a maximum of 20, a
 * 60-second keep-alive and named threads. The static helpers wrap each task in SafeRunnable and
 * return null instead of throwing when scheduling fails, such as after the pool is shut down, so
 * callers must null-check the future.
 */
package com.huawei.hms.nearby;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NearbyScheduledExecutor extends ScheduledThreadPoolExecutor {
    private static volatile NearbyScheduledExecutor instance = null;

    private NearbyScheduledExecutor() {
        super(EngineConfig.getCorePoolSize());
        setMaximumPoolSize(EngineConfig.getMaxPoolSize());
        setKeepAliveTime(EngineConfig.getKeepAliveSeconds(), TimeUnit.SECONDS);
        setThreadFactory(new NamedThreadFactory("nearby_service_schedule_thread"));
    }

    public static NearbyScheduledExecutor getInstance() {
        if (instance == null) {
            synchronized (NearbyScheduledExecutor.class) {
                if (instance == null) {
                    instance = new NearbyScheduledExecutor();
                }
            }
        }

        return instance;
    }

    /**
     * Fixed rate measures periods from start times, and a run that overruns its period delays the
     * next one rather than overlapping it.
     */
    public static ScheduledFuture<?> scheduleRepeating(Runnable task, long initialDelay, long period, TimeUnit unit) {
        try {
            return getInstance().scheduleAtFixedRate(new SafeRunnable(task), initialDelay, period, unit);
        } catch (Exception exception) {
            Logger.debug("NstackxScheduleTimer", "schedule task failed, " + exception.getMessage());
            return null;
        }
    }

    public static ScheduledFuture<?> scheduleOnce(Runnable task, long delay, TimeUnit unit) {
        try {
            return getInstance().schedule(new SafeRunnable(task), delay, unit);
        } catch (Exception exception) {
            Logger.debug("NstackxScheduleTimer", "schedule task failed, " + exception.getMessage());
            return null;
        }
    }

    /**
     * Fixed delay starts each wait after the previous run ends, so a 1 s run with a 2 s delay
     * starts runs 3 s apart.
     */
    public static ScheduledFuture<?> scheduleRepeatingWithDelay(Runnable task, long initialDelay, long delay, TimeUnit unit) {
        try {
            return getInstance().scheduleWithFixedDelay(new SafeRunnable(task), initialDelay, delay, unit);
        } catch (Exception exception) {
            Logger.debug("NstackxScheduleTimer", "schedule task failed, " + exception.getMessage());
            return null;
        }
    }
}
