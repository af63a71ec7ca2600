/*
 * Handles a Wi-Fi share result by passing it to the service's callback. It then asks the remote
 * proxy to reject the connection to that endpoint.
 */
package com.huawei.hms.nearby;

import android.os.RemoteException;

/**
 * WifiShareCallbackHandler
 */
class WifiShareCallbackHandler extends WifiShareListenerBase {
    final WifiShareService service;

    WifiShareCallbackHandler(WifiShareService service) {
        this.service = service;
    }

    @Override
    public void onShareResult(String endpointId, int status) {
        // The callback runs first, so the app hears the result even if the reject call below
        // fails.
        service.callback.onWifiShareResult(endpointId, status);

        try {
            service.remoteProxy.rejectConnect(endpointId);
        } catch (RemoteException e) {
            // A RemoteException is logged and not rethrown.
            ApiLogger.e("WifiShareHandler", "Remote exception when reject connect");
        }
    }
}
