/*
 * Handles the reply to the nearby.getNearbyService call by wrapping the returned code, with either
 * an Intent or the JSON body, in a WifiShareResult that completes the task.
 */
package com.huawei.hms.nearby;

import android.content.Intent;
import android.os.Parcelable;

import com.huawei.hmf.tasks.TaskCompletionSource;
import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.nearby.common.StubServiceRequest;

/**
 * 绑定服务apicall
 *
 * @see BaseServiceApiCall
 */
public class BindServiceTaskApiCall extends BaseServiceApiCall<NearbyResponse, StubServiceRequest, WifiShareResult> {

    public BindServiceTaskApiCall(StubServiceRequest request) {
        super("nearby.getNearbyService", request);
    }

    @Override
    protected void onResult(NearbyResponse response, ResponseErrorCode errorCode, String json,
                               TaskCompletionSource<WifiShareResult> completionSource) {
        logger.info("BindServiceTaskApiCall", "onResult:" + errorCode);
        // Whatever the code is, this method completes the task with a result and never with an
        // exception, so callers must check the code inside WifiShareResult.
        int code = errorCode.getErrorCode();
        Parcelable parcelable = errorCode.getParcelable();
        // An Intent parcel takes precedence. The JSON body is used only when the parcel is absent
        // or is some other Parcelable.
        if (parcelable instanceof Intent) {
            completionSource.setResult(new WifiShareResult(code, (Intent) parcelable));
        } else {
            completionSource.setResult(new WifiShareResult(code, json));
        }
    }
}
