package com.huawei.hms.nearby;

import com.huawei.hmf.tasks.TaskCompletionSource;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.common.internal.TaskApiCall;
import com.huawei.hms.support.api.client.Status;

/**
 * A call to the hosting service: the request goes out as JSON under the call name, and every
 * answer, whatever its codes, goes to onResult, which completes the task with a T.
 */
public abstract class BaseServiceApiCall<R, Q, T> extends TaskApiCall<R, T> {
    protected final ApiLogger logger = new ApiLogger();

    protected BaseServiceApiCall(String uri, Q request) {
        super(uri, JsonParser.toJson(request));
    }

    @Override
    protected void doExecute(R response, ResponseErrorCode errorCode, String json,
                             TaskCompletionSource<T> completionSource) {
        onResult(response, errorCode, json, completionSource);
    }

    protected abstract void onResult(R response, ResponseErrorCode errorCode, String json,
                                     TaskCompletionSource<T> completionSource);

    /** The exception a failed task carries: the code and its reason from StatusCode. */
    protected ApiException createException(int code) {
        return new ApiException(new Status(code, StatusCode.getStatusCode(code)));
    }
}
