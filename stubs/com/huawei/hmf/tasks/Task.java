// Stand-in for the base SDK's task: the outcome of an asynchronous call, set once by its TaskCompletionSource.
package com.huawei.hmf.tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * A result or an exception that arrives later. Listeners added before completion run on the thread
 * that completes the task; added after, they run at once.
 */
public final class Task<T> {
    private final List<Runnable> onComplete = new ArrayList<>();

    private boolean complete;

    private T result;

    private Exception exception;

    Task() {
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized Exception getException() {
        return exception;
    }

    /**
     * Throws IllegalStateException before completion, and a RuntimeException around the
     * exception of a failed task.
     */
    public synchronized T getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return result;
    }

    /**
     * Once this task completes, the continuation is given it and the task it returns decides the
     * task returned here. A continuation that throws fails that task.
     */
    public <R> Task<R> continueWithTask(Continuation<T, Task<R>> continuation) {
        TaskCompletionSource<R> next = new TaskCompletionSource<>();
        whenComplete(() -> {
            try {
                Task<R> inner = continuation.then(this);
                inner.whenComplete(() -> {
                    if (inner.isSuccessful()) {
                        next.setResult(inner.getResult());
                    } else {
                        next.setException(inner.getException());
                    }
                });
            } catch (Exception e) {
                next.setException(e);
            }
        });
        return next.getTask();
    }

    private void whenComplete(Runnable listener) {
        synchronized (this) {
            if (!complete) {
                onComplete.add(listener);
                return;
            }
        }
        listener.run();
    }

    /** The first outcome wins; later ones are ignored. */
    boolean complete(T value, Exception error) {
        List<Runnable> listeners;
        synchronized (this) {
            if (complete) {
                return false;
            }
            complete = true;
            result = value;
            exception = error;
            listeners = new ArrayList<>(onComplete);
            onComplete.clear();
        }
        for (Runnable listener : listeners) {
            listener.run();
        }
        return true;
    }
}
