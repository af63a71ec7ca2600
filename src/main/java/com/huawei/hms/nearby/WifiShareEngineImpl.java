/*
 * Implements the Wi-Fi share engine by submitting each request to TaskRunner. Arguments are
 * null-checked at call time and the work runs inside the task. Each worker first calls
 * checkHmsCore, which fails with status 8060 when not running on HMS Core. It then calls
 * WifiShareService and turns any non-zero status into an ApiException carrying that status and its
 * StatusCode text, which fails the returned Task.
 */
package com.huawei.hms.nearby;

import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.nearby.common.internal.ParamChecker;
import com.huawei.hms.nearby.wifishare.WifiShareCallback;
import com.huawei.hms.nearby.wifishare.WifiShareEngine;
import com.huawei.hms.nearby.wifishare.WifiSharePolicy;
import com.huawei.hms.support.api.client.Status;

/**
 * WifiShareEngineImpl
 */
public class WifiShareEngineImpl extends WifiShareEngine {
    private Context context;

    private WifiShareService service;

    public WifiShareEngineImpl(Context context) {
        this.context = context;
        // One service is created per engine and shared by start, share and stop.
        service = new WifiShareService(context);
    }

    private Void startShare(WifiShareCallback callback, WifiSharePolicy policy) throws Exception {
        checkHmsCore();
        // Status 0 means success and the worker returns null for the Void task.
        int status = service.startShare(callback, policy);
        if (status != 0) {
            throw new ApiException(new Status(status, StatusCode.getStatusCode(status)));
        }
        return null;
    }

    private Void shareConfig(String config) throws Exception {
        checkHmsCore();
        int status = service.shareConfig(config);
        if (status != 0) {
            throw new ApiException(new Status(status, StatusCode.getStatusCode(status)));
        }
        return null;
    }

    private void checkHmsCore() throws ApiException {
        if (!com.huawei.hms.nearby.framework.internal.HmsCoreUtil.isHmsCore()) {
            throw new ApiException(new Status(8060,
                    "wifi share support just for hms core"));
        }
    }

    private Void stopShare() throws Exception {
        checkHmsCore();
        int status = service.stopShare();
        if (status != 0) {
            throw new ApiException(new Status(status, StatusCode.getStatusCode(status)));
        }
        return null;
    }

    @Override
    public Task<Void> shareWifiConfig(String endpointId) {
        // Null is rejected here, before any task is submitted.
        ParamChecker.checkNotNull(endpointId);
        return TaskRunner.submit(context, 0, () -> WifiShareEngineImpl.this.shareConfig(endpointId));
    }

    @Override
    public Task<Void> startWifiShare(WifiShareCallback callback, WifiSharePolicy policy) {
        ParamChecker.checkNotNull(callback);
        ParamChecker.checkNotNull(policy);
        return TaskRunner.submit(context, 0, () -> WifiShareEngineImpl.this.startShare(callback, policy));
    }

    @Override
    public Task<Void> stopWifiShare() {
        // Stop takes no arguments, so nothing is checked before submitting.
        return TaskRunner.submit(context, 0, WifiShareEngineImpl.this::stopShare);
    }
}
