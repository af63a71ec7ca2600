package com.huawei.hms.nearby.wifishare;

/**
 * Whether Wi-Fi can be shared now: the device's Wi-Fi state (a WifiManager.WIFI_STATE_* value).
 */
public class ShareStatus {
    private int wifiState;

    public int getWifiState() {
        return wifiState;
    }
}
