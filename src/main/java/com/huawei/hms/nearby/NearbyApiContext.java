package com.huawei.hms.nearby;

/**
 * Process-wide settings the app gives the SDK in code. An api key set here wins over the one in
 * agconnect-services.json (StatusUtil.getApiKey).
 */
public final class NearbyApiContext {
    private static final NearbyApiContext INSTANCE = new NearbyApiContext();

    private volatile String apiKey;

    private NearbyApiContext() {
    }

    public static NearbyApiContext getInstance() {
        return INSTANCE;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
}
