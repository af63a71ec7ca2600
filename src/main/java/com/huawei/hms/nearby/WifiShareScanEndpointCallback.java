/*
 * Scan callback that passes found and lost endpoints straight to the service's scanCallback,
 * adding no filtering. The field is read at each call, so a replaced callback takes effect on the
 * next event.
 */
package com.huawei.hms.nearby;

import com.huawei.hms.nearby.discovery.ScanEndpointCallback;
import com.huawei.hms.nearby.discovery.ScanEndpointInfo;

class WifiShareScanEndpointCallback extends ScanEndpointCallback {
    final WifiShareService service;

    WifiShareScanEndpointCallback(WifiShareService wifiShareService) {
        this.service = wifiShareService;
    }

    @Override
    public void onFound(String endpointId, ScanEndpointInfo scanEndpointInfo) {
        this.service.scanCallback.onFound(endpointId, scanEndpointInfo);
    }

    @Override
    public void onLost(String endpointId) {
        this.service.scanCallback.onLost(endpointId);
    }
}
