/*
 * Wraps a PermissionRequest in a hosted-service call and completes the caller's task from the
 * reply.
 */
package com.huawei.hms.nearby;

import com.huawei.hmf.tasks.TaskCompletionSource;
import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.nearby.common.PermissionRequest;
import com.huawei.hms.nearby.common.internal.PermissionResult;
import com.huawei.hms.nearby.common.internal.QueryResult;

/**
 * Sends nearby.checkPermission; code 0 gives the granted and denied lists, another fails.
 */
public class PermissionTaskApiCall extends BaseServiceApiCall<NearbyResponse, PermissionRequest, QueryResult> {
    public PermissionTaskApiCall(PermissionRequest request) {
        super("nearby.checkPermission", request);
    }

    /**
     * The NearbyResponse is ignored. On success the JSON body is parsed into a PermissionResult,
     * which is set as the task's QueryResult. Any nonzero code becomes the exception produced by
     * createException.
     */
    @Override
    protected void onResult(NearbyResponse response, ResponseErrorCode errorCode, String json,
                            TaskCompletionSource<QueryResult> completionSource) {
        if (errorCode.getErrorCode() == 0) {
            completionSource.setResult(JsonParser.fromJson(json, PermissionResult.class));
        } else {
            completionSource.setException(createException(errorCode.getErrorCode()));
        }
    }
}
