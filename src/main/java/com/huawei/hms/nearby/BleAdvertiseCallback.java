package com.huawei.hms.nearby;

/**
 * A listener of the system states AdvertiseMonitor watches. A subclass overrides the changes its
 * register mask asks for; the others are of no interest to it and do nothing. getName() names the
 * listener in the log and is its getTag() unless overridden, so either name serves.
 */
public abstract class BleAdvertiseCallback {
    public void onScreenStateChanged(boolean screenOn) {
    }

    public void onBluetoothStateChanged(int state) {
    }

    public void onWifiStateChanged(int state) {
    }

    public void onWifiConnectionChanged(boolean isConnected) {
    }

    public String getTag() {
        return getClass().getSimpleName();
    }

    public String getName() {
        return getTag();
    }
}
