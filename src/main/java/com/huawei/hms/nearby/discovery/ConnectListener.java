package com.huawei.hms.nearby.discovery;

/**
 * What a caller of the SDK's requestConnect or startAdvertising hears of its connections:
 * established, the result of the request, and the disconnection.
 */
public interface ConnectListener {
    void onEstablish(String endpointId, ConnectInfo connectInfo);

    void onResult(String endpointId, ConnectResult connectResult);

    void onDisconnected(String endpointId);
}
