/*
 * A BaseServiceApiCall that sends a plain BaseRequest under the nearby.getShareStatus name and
 * settles its task from the reply's error code and JSON text.
 */
package com.huawei.hms.nearby;

import com.huawei.hmf.tasks.TaskCompletionSource;
import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.nearby.message.BaseRequest;
import com.huawei.hms.nearby.wifishare.ShareStatus;

/**
 * Sends nearby.getShareStatus; code 0 gives the status, another fails.
 */
public class ShareStatusTaskApiCall extends BaseServiceApiCall<NearbyResponse, BaseRequest, ShareStatus> {
    public ShareStatusTaskApiCall(BaseRequest request) {
        super("nearby.getShareStatus", request);
    }

    @Override
    protected void onResult(NearbyResponse response, ResponseErrorCode errorCode, String json,
                            TaskCompletionSource<ShareStatus> completionSource) {
        if (errorCode.getErrorCode() == 0) {
            // The status is parsed from the reply's JSON text, not taken from the response object.
            completionSource.setResult(JsonParser.fromJson(json, ShareStatus.class));
        } else {
            // The exception is built from that same nonzero code.
            completionSource.setException(createException(errorCode.getErrorCode()));
        }
    }
}
