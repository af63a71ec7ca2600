package com.huawei.hms.nearby.message;

/**
 * The fields every request to the hosting service carries: who calls. BaseNearbyApi's
 * buildRequestBody fills them in.
 */
public class BaseRequest {
    private String packageName;

    private String apiKey;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
}
