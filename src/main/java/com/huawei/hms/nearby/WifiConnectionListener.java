package com.huawei.hms.nearby;

/**
 * Hears how a session's Wi-Fi link goes: control events of the link (see WifiChannelManager), the
 * start of a link request and its result with the link's ConnectionResult.
 */
public interface WifiConnectionListener {
    void onWifiCtrlMsg(int event);

    void onCreateResult(boolean result, int errorCode);

    void onConnectResult(boolean result, String endpointId, int errorCode, ConnectionResult connectionResult);

    /**
     * The same result in the order WifiChannelManager's callers give it: the error code before the
     * endpoint id.
     */
    default void onConnectResult(boolean result, int errorCode, String endpointId,
        ConnectionResult connectionResult) {
        onConnectResult(result, endpointId, errorCode, connectionResult);
    }
}
