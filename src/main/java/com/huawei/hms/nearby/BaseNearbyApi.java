package com.huawei.hms.nearby;

import android.content.Context;

import com.huawei.hms.api.Api;
import com.huawei.hms.common.HuaweiApi;
import com.huawei.hms.nearby.message.BaseRequest;

/**
 * A client of the hosting service for the Nearby kit: who the app is, read once from its context
 * and settings, and stamped on every request.
 */
public class BaseNearbyApi<O> extends HuaweiApi<O> {
    /** The kit version, 5.0.4.302 as a number. */
    static final int KIT_SDK_VERSION = 50004302;

    protected final String packageName;

    protected final String apiKey;

    protected final String region;

    protected final String versionName;

    public BaseNearbyApi(Context context, Api<O> api, O options) {
        super(context, api, options, null, KIT_SDK_VERSION);
        packageName = StatusUtil.getPackageName(context);
        apiKey = StatusUtil.getApiKey(context);
        region = StatusUtil.getRegion(context);
        versionName = StatusUtil.getVersionName(context);
    }

    protected <T extends BaseRequest> T buildRequestBody(T request) {
        request.setPackageName(packageName);
        request.setApiKey(apiKey);
        return request;
    }
}
