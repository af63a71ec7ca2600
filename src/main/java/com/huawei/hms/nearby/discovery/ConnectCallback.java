package com.huawei.hms.nearby.discovery;

/**
 * Tells a caller of requestConnect or startBroadcast how its connections go: established, the
 * result of the request, and the disconnection.
 */
public abstract class ConnectCallback {
    public abstract void onEstablish(String endpointId, ConnectInfo connectInfo);

    public abstract void onResult(String endpointId, ConnectResult connectResult);

    public abstract void onDisconnected(String endpointId);
}
