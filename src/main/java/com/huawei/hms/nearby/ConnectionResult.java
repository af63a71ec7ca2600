package com.huawei.hms.nearby;

/**
 * How a Wi-Fi link to a peer came out for a calling uid: the link status, the kind of Wi-Fi link
 * and how long it took in ms.
 */
public class ConnectionResult {
    private final int uid;
    private final int linkStatus;
    private final String wifiLinkType;
    private final long linkCostTime;
    /** The endpoint id of the peer the link goes to, once known. */
    private String remoteEndpoint;

    public ConnectionResult(int uid, int linkStatus, String wifiLinkType, long linkCostTime) {
        this.uid = uid;
        this.linkStatus = linkStatus;
        this.wifiLinkType = wifiLinkType;
        this.linkCostTime = linkCostTime;
    }

    public int getUid() {
        return uid;
    }

    public int getLinkStatus() {
        return linkStatus;
    }

    public String getWifiLinkType() {
        return wifiLinkType;
    }

    public long getLinkCostTime() {
        return linkCostTime;
    }

    public void setRemoteEndpoint(String remoteEndpoint) {
        this.remoteEndpoint = remoteEndpoint;
    }
}
