package com.huawei.hms.nearby;

import android.net.wifi.WifiConfiguration;

/**
 * Hears how WifiHotspotManager.startHotspot went: the local-only hotspot's configuration once it
 * is up, or the reason code LocalOnlyHotspotCallback gave when it could not start.
 */
public interface HotspotCallback {
    void onStarted(WifiConfiguration configuration);

    void onFailed(int reason);
}
