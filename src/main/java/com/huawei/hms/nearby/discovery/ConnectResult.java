package com.huawei.hms.nearby.discovery;

/**
 * The outcome of a connection request (ConnectCallback.onResult).
 */
public class ConnectResult {
    private final int statusCode;

    public ConnectResult(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * 0 when both sides accepted; otherwise why the connection did not come about.
     */
    public int getStatusCode() {
        return statusCode;
    }
}
