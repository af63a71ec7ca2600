/*
 * Client-side API that wraps each query in the request body built by BaseNearbyApi and passes it
 * to doWrite as a task API call, returning the resulting Task. getAuthInfo instead copies the
 * app's identity fields held by the base class into a new AppAuthInfo.
 */
package com.huawei.hms.nearby;

import android.app.Activity;
import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.api.Api;
import com.huawei.hms.nearby.common.AppAuthInfo;
import com.huawei.hms.nearby.common.PermissionRequest;
import com.huawei.hms.nearby.common.StubServiceRequest;
import com.huawei.hms.nearby.common.internal.QueryResult;
import com.huawei.hms.nearby.message.BaseRequest;
import com.huawei.hms.nearby.wifishare.ShareStatus;

import java.util.List;

public class NearbyApiImpl extends BaseNearbyApi<Object> implements NearbyApi {
    /**
     * Shared by both constructors; NearbyWifiShareClient builds an Api with the same name.
     */
    private static final Api<Object> API = new Api<>("nearby.connectin.api");

    public NearbyApiImpl(Activity activity) {
        super(activity, API, null);
    }

    public NearbyApiImpl(Context context) {
        super(context, API, null);
    }

    @Override
    public Task<QueryResult> queryDevices(List<String> ids) {
        // The ids reach the service inside a PermissionRequest, and the answer arrives as a
        // QueryResult.
        return doWrite(new PermissionTaskApiCall(buildRequestBody(new PermissionRequest(ids))));
    }

    @Override
    public AppAuthInfo getAuthInfo() {
        // A new object is built on each call, so later changes to it do not touch the base class
        // fields.
        AppAuthInfo authInfo = new AppAuthInfo();
        authInfo.setAppId(super.getAppID());
        authInfo.setPackageName(packageName);
        authInfo.setApiKey(apiKey);
        authInfo.setRegion(region);
        authInfo.setVersionName(versionName);
        authInfo.setSdkVersion(String.valueOf(getKitSdkVersion()));
        return authInfo;
    }

    @Override
    public Task<ShareStatus> getShareStatus() {
        return doWrite(new ShareStatusTaskApiCall(buildRequestBody(new BaseRequest())));
    }

    @Override
    public Task<WifiShareResult> getWifiResult() {
        // The request carries KIT_SDK_VERSION, and the result is typed as WifiShareResult.
        return doWrite(new BindServiceTaskApiCall(buildRequestBody(new StubServiceRequest(KIT_SDK_VERSION))));
    }
}
