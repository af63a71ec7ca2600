package com.huawei.hms.nearby;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * The device's Wi-Fi as the engine sees it, through the system WifiManager of the process-wide
 * context (AppContextHolder).
 */
public final class WifiEnvironment {
    private static final WifiEnvironment INSTANCE = new WifiEnvironment();

    private WifiEnvironment() {
    }

    public static WifiEnvironment getInstance() {
        return INSTANCE;
    }

    /**
     * Null when no context is set yet.
     */
    public WifiManager getWifiManager() {
        Context context = AppContextHolder.getContext();
        return context == null ? null
            : (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * True when Wi-Fi is on and associated with a network.
     */
    public boolean isConnected() {
        WifiManager wifiManager = getWifiManager();
        return wifiManager != null && wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo() != null
            && wifiManager.getConnectionInfo().getNetworkId() != -1;
    }
}
