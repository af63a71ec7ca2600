package com.huawei.hms.nearby.discovery;

/**
 * What a caller of the SDK's startScan hears: each endpoint found for the service scanned for,
 * and each one lost.
 */
public interface ScanListener {
    void onFound(String endpointId, ScanEndpointInfo scanEndpointInfo);

    void onLost(String endpointId);
}
