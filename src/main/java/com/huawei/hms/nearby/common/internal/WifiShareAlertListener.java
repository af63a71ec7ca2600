package com.huawei.hms.nearby.common.internal;

/**
 * Receives the user's answer to the Wi-Fi share confirmation run through
 * WifiShareAlertActivityProxy.
 */
public interface WifiShareAlertListener {
    void onResult(boolean isAllowed);
}
