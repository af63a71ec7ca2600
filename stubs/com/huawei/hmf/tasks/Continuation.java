// Stand-in for the base SDK's task continuation: the work run with a finished task.
package com.huawei.hmf.tasks;

/**
 * Given the finished task, gives the next value (see Task.continueWithTask).
 */
public interface Continuation<T, R> {
    R then(Task<T> task) throws Exception;
}
