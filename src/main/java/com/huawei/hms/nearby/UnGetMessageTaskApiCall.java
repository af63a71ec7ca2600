/*
 * Carries out the nearby.unGetMessage call and settles its task from the response's status code.
 */
package com.huawei.hms.nearby;

import com.huawei.hmf.tasks.TaskCompletionSource;
import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.nearby.message.UnGetMessageRequest;

public class UnGetMessageTaskApiCall extends BaseApiCall<NearbyResponse, UnGetMessageRequest>
{
    public UnGetMessageTaskApiCall(UnGetMessageRequest unGetMessageRequest)
    {
        super("nearby.unGetMessage", unGetMessageRequest);
    }

    @Override
    protected void onResult(NearbyResponse response, ResponseErrorCode responseErrorCode, String json, TaskCompletionSource<Void> taskCompletionSource)
    {
        ApiLogger.info("UnGetMessageTaskApiCall", "get result " + json);
        // Only the status code decides the outcome: 0 completes with a null result, and anything
        // else fails with an exception built from that code. The error code is not consulted.
        if(responseErrorCode.getStatusCode() == 0)
        {
            taskCompletionSource.setResult(null);
        }
        else
        {
            taskCompletionSource.setException(createException(responseErrorCode.getStatusCode()));
        }
    }
}
