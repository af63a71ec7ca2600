package com.huawei.hms.nearby.wifishare;

import com.huawei.hms.nearby.discovery.ScanEndpointInfo;

/**
 * The callback a caller hands to the engine's startWifiShare. The sharing side hears the devices
 * asking for Wi-Fi (onFound/onLost); both sides hear how a share ended (onWifiShareResult, 0 once
 * the receiver is connected). onResult is how one share exchange (WifiShareStateMachine) reports
 * its status to whoever runs it. A subclass overrides what it needs.
 */
public abstract class WifiShareCallback {
    public void onFound(String endpointId, ScanEndpointInfo scanEndpointInfo) {
    }

    public void onLost(String endpointId) {
    }

    public void onWifiShareResult(String endpointId, int statusCode) {
    }

    public void onResult(int statusCode) {
    }
}
