package com.huawei.hms.nearby;

import com.huawei.hmf.tasks.TaskCompletionSource;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.common.internal.ResponseErrorCode;

/**
 * A call whose task gives no value. Error code 0 goes to onResult; any other code goes down
 * onReceive, onRecvError and onFailure (each a hook a call may take over), and onFailure fails
 * the task with that code.
 */
public abstract class BaseApiCall<R, Q> extends BaseServiceApiCall<R, Q, Void> {
    protected BaseApiCall(String uri, Q request) {
        super(uri, request);
    }

    @Override
    protected void doExecute(R response, ResponseErrorCode errorCode, String json,
                             TaskCompletionSource<Void> completionSource) {
        if (errorCode.getErrorCode() == 0) {
            onResult(response, errorCode, json, completionSource);
        } else {
            onReceive(errorCode, completionSource);
        }
    }

    public void onReceive(ResponseErrorCode errorCode, TaskCompletionSource<Void> completionSource) {
        onRecvError(errorCode, completionSource);
    }

    protected void onRecvError(ResponseErrorCode errorCode, TaskCompletionSource<Void> completionSource) {
        onFailure(errorCode, completionSource);
    }

    protected void onFailure(ResponseErrorCode errorCode, TaskCompletionSource<Void> completionSource) {
        completionSource.setException(createException(errorCode.getErrorCode()));
    }

    protected ApiException toException(int code) {
        return createException(code);
    }
}
