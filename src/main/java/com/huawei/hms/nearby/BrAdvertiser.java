package com.huawei.hms.nearby;

import android.bluetooth.BluetoothAdapter;

/**
 * Classic Bluetooth (BR) advertising: makes the adapter discoverable and connectable while a
 * broadcast runs, and puts back the scan mode it had before when the broadcast stops.
 */
public class BrAdvertiser {
    private static final String TAG = "BrAdvertiser";

    private int previousScanMode = BluetoothAdapter.SCAN_MODE_CONNECTABLE;

    public boolean startAdvertising(AdvertiseParams params) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        previousScanMode = adapter.getScanMode();
        boolean result = setScanMode(adapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        Logger.info(TAG, "[NEARBY_DISC]start BR adv of " + params.getDeviceId() + ": " + result);
        return result;
    }

    public boolean stopAdvertising() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        Logger.info(TAG, "[NEARBY_DISC]stop BR adv");
        return setScanMode(adapter, previousScanMode);
    }

    private static boolean setScanMode(BluetoothAdapter adapter, int mode) {
        try {
            return adapter.setScanMode(mode) == 0;
        } catch (SecurityException e) {
            Logger.error(TAG, "setScanMode not permitted");
            return false;
        }
    }
}
