package com.huawei.hms.nearby;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * The media this device can broadcast on, from its adapter and system features, and whether a
 * BR broadcast is already open (only one app may hold the BR server at a time).
 */
public final class BluetoothConfig {
    private static final BluetoothConfig INSTANCE = new BluetoothConfig();

    private volatile boolean brOpen;

    private BluetoothConfig() {
    }

    public static BluetoothConfig getInstance() {
        return INSTANCE;
    }

    public boolean isBtSupported() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public boolean isBrEnabled() {
        return hasFeature("android.hardware.bluetooth");
    }

    public boolean isBleEnabled() {
        return hasFeature("android.hardware.bluetooth_le");
    }

    public boolean isWifiEnabled() {
        return hasFeature("android.hardware.wifi");
    }

    public boolean isBrOpen() {
        return brOpen;
    }

    public void setBrOpen(boolean brOpen) {
        this.brOpen = brOpen;
    }

    private static boolean hasFeature(String feature) {
        Context context = AppContextHolder.getContext();
        return context != null && context.getPackageManager().hasSystemFeature(feature);
    }
}
