package com.huawei.hms.nearby.wifishare;

/**
 * Which part a device takes in Wi-Fi share: SHARE scans for devices asking for Wi-Fi and shares a
 * network with them; ASK broadcasts until a sharing device connects and hands it a network.
 */
public final class WifiSharePolicy {
    public static final WifiSharePolicy SHARE = new WifiSharePolicy(true);

    public static final WifiSharePolicy ASK = new WifiSharePolicy(false);

    private final boolean scanner;

    private WifiSharePolicy(boolean scanner) {
        this.scanner = scanner;
    }

    /**
     * True for the sharing side, which scans; the asking side broadcasts.
     */
    public boolean isScanner() {
        return scanner;
    }
}
