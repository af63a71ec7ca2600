package com.huawei.hms.nearby.discovery;

/**
 * What a caller learns of a connection when it is established (ConnectCallback.onEstablish).
 */
public class ConnectInfo {
    private final String endpointName;

    public ConnectInfo(String endpointName) {
        this.endpointName = endpointName;
    }

    /**
     * The name the other endpoint gave for itself in the handshake.
     */
    public String getEndpointName() {
        return endpointName;
    }
}
