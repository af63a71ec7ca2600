package com.huawei.hms.nearby.wifishare;

/**
 * What a caller registered for Wi-Fi sharing hears: the outcome of a share with an endpoint.
 */
public interface WifiShareListener {
    void onShareResult(String endpointId, int status);
}
