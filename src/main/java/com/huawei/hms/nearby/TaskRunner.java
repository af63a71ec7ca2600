package com.huawei.hms.nearby;

import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs the SDK's calls off the caller's thread, one at a time on one worker, in the order given.
 * A call of a higher priority (1: stop and restart) goes ahead of calls still waiting with a
 * lower one (0), so a stop does not wait behind queued work.
 */
final class TaskRunner {
    private static final String TAG = "TaskRunner";

    private static final AtomicLong SEQUENCE = new AtomicLong();

    private static final Executor WORKER = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<>(), new NamedThreadFactory("NearbyTaskRunner"));

    private TaskRunner() {
    }

    /** Queues the work; what it throws is only logged. */
    static void execute(Context context, int priority, Callable<?> work) {
        WORKER.execute(new PrioritizedWork(priority, () -> {
            try {
                work.call();
            } catch (Exception e) {
                ApiLogger.error(TAG, "task failed: " + e.getMessage());
            }
        }));
    }

    /** Queues the work; its value completes the task, what it throws fails it. */
    static <T> Task<T> submit(Context context, int priority, Callable<T> work) {
        return Tasks.callInBackground(runnable -> WORKER.execute(new PrioritizedWork(priority, runnable)), work);
    }

    private static final class PrioritizedWork implements Runnable, Comparable<PrioritizedWork> {
        private final int priority;

        private final long sequence = SEQUENCE.getAndIncrement();

        private final Runnable work;

        PrioritizedWork(int priority, Runnable work) {
            this.priority = priority;
            this.work = work;
        }

        @Override
        public void run() {
            work.run();
        }

        @Override
        public int compareTo(PrioritizedWork other) {
            if (priority != other.priority) {
                return Integer.compare(other.priority, priority);
            }
            return Long.compare(sequence, other.sequence);
        }
    }
}
