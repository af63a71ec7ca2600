/*
 * Connection callback for the Wi-Fi share service. When a connection is established, it records
 * the endpoint as current and runs the service's verification in the background on the service's
 * executor. It then accepts the connection with a new data listener if the check returned 0, and
 * rejects it otherwise. Connect results go to the service's handleConnectResult, and disconnects
 * are only logged.
 */
package com.huawei.hms.nearby;

import android.os.RemoteException;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.nearby.discovery.ConnectCallback;
import com.huawei.hms.nearby.discovery.ConnectInfo;
import com.huawei.hms.nearby.discovery.ConnectResult;
import com.huawei.hms.nearby.discovery.internal.DiscoveryManager;

import java.util.concurrent.atomic.AtomicBoolean;

class WifiShareConnectCallback extends ConnectCallback {
    final WifiShareService service;

    WifiShareConnectCallback(WifiShareService wifiShareService) {
        this.service = wifiShareService;
    }

    // Accepts the connection when the background check returned 0, otherwise rejects it.
    private Task<Void> replyConnect(String endpointId, Task<Integer> task) throws Exception {
        try {
            if (task.getResult() == 0) {
                WifiShareDataListener dataListener =
                        new WifiShareDataListener(DiscoveryManager.getInstance(), WifiShareService.appContext);
                // A RemoteException from accepting or rejecting is only logged, and the returned
                // task carries null either way.
                this.service.client.acceptConnection(endpointId, dataListener);
            } else {
                this.service.client.rejectConnection(endpointId);
            }
        } catch (RemoteException e) {
            ApiLogger.error("WifiShareHandler", "RemoteException when acceptConnect");
        }
        return null;
    }

    private Integer checkConnection() throws Exception {
        // verifyConnection reports its outcome by setting this flag; it stays false unless the
        // service sets it.
        AtomicBoolean verified = new AtomicBoolean(false);
        this.service.verifyConnection(verified);
        if (verified.get()) {
            return 0;
        }
        // Any result other than 0 leads replyConnect to reject the endpoint.
        return 8065;
    }

    @Override
    public void onDisconnected(String endpointId) {
        ApiLogger.info("WifiShareHandler", this.service.deviceName + " disconnected");
    }

    @Override
    public void onEstablish(String endpointId, ConnectInfo connectInfo) {
        // Recorded before the background check starts, so currentEndpointId changes even for a
        // connection that is later rejected.
        this.service.currentEndpointId = endpointId;
        // replyConnect runs only after checkConnection has finished and reads its result from the
        // finished task.
        Tasks.callInBackground(WifiShareService.executor, () -> checkConnection())
                .continueWithTask(task -> replyConnect(endpointId, task));
    }

    @Override
    public void onResult(String endpointId, ConnectResult connectResult) {
        this.service.handleConnectResult(endpointId, connectResult);
    }
}
