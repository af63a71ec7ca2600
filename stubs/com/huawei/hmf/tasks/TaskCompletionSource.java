// Stand-in for the base SDK's task completion source: the writing side of a Task.
package com.huawei.hmf.tasks;

/**
 * Completes its Task once, with a result or an exception; a second outcome is ignored.
 */
public class TaskCompletionSource<T> {
    private final Task<T> task = new Task<>();

    public Task<T> getTask() {
        return task;
    }

    public void setResult(T result) {
        task.complete(result, null);
    }

    public void setException(Exception exception) {
        task.complete(null, exception);
    }
}
