package com.huawei.hms.nearby;

import java.util.HashMap;
import java.util.Map;

/**
 * The Wi-Fi broadcasts of this device by device id: starts each through WifiBroadcaster with the
 * port its server listens on, and stops it again by the service id it was started with.
 */
public final class WifiAdvertiseManager {
    private static final WifiAdvertiseManager INSTANCE = new WifiAdvertiseManager();

    private final Map<String, AdvertiseParams> advertising = new HashMap<>();

    private WifiAdvertiseManager() {
    }

    public static WifiAdvertiseManager getInstance() {
        return INSTANCE;
    }

    public synchronized boolean startAdvertising(AdvertiseParams params, int port) {
        if (!WifiBroadcaster.getInstance().startAdvertising(params, port)) {
            Logger.error("WifiAdvertiseManager", "startAdvertising failed");
            return false;
        }
        advertising.put(params.getDeviceId(), params);
        return true;
    }

    /** False when the device id has no Wi-Fi broadcast or the core fails to stop it. */
    public synchronized boolean stopAdvertising(String deviceId) {
        AdvertiseParams params = advertising.remove(deviceId);
        if (params == null) {
            return false;
        }
        return WifiBroadcaster.getInstance().stopBroadcasting(params.getSenderId());
    }
}
