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
    public void onShareResult(String uuid, int status) {
        // The app callback runs before the reject. A RemoteException from rejectConnect is only
        // logged, so the result has already been delivered.
        service.callback.onWifiShareResult(uuid, status);

        try {
            service.remoteProxy.rejectConnect(uuid);
        } catch (RemoteException e) {
            ApiLogger.e("WifiShareHandler", "Remote exception when reject connect");
        }
    }
}
