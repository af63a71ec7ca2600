package com.huawei.hms.nearby;

/**
 * Tuning values of Wi-Fi share and the hotspot, read through their getters, and the setting that
 * names the hosting service's package.
 */
public final class NearbyConfig {
    /**
     * System property holding the package name of the hosting service app; unset, no app is it.
     */
    public static final String HOST_PACKAGE_SETTING = "nearby.host.package";

    /**
     * How long a shared network may take to come up before the share fails (ms).
     */
    private static long wifiConnectTimeout = 30000L;

    /**
     * How many past hotspot reservations are kept before the list is emptied.
     */
    private static int maxReservations = 5;

    private NearbyConfig() {
    }

    public static long getWifiConnectTimeout() {
        return wifiConnectTimeout;
    }

    public static int getMaxReservations() {
        return maxReservations;
    }

    public static String getHostPackage() {
        return System.getProperty(HOST_PACKAGE_SETTING);
    }
}
