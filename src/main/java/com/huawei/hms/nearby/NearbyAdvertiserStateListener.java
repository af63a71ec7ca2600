/*
 * Restarts the advertiser's BR and BLE advertising when Bluetooth comes on, and stops it while
 * Bluetooth is turning off.
 */
package com.huawei.hms.nearby;

import android.bluetooth.BluetoothAdapter;

/**
 * <code>NearbyAdvertiserStateListener</code> is used for listening to the
 * state changes of BT.
 */
class NearbyAdvertiserStateListener extends BleAdvertiseCallback {
    final NearbyAdvertiser advertiser;

    NearbyAdvertiserStateListener(NearbyAdvertiser advertiser) {
        this.advertiser = advertiser;
    }

    @Override
    public void onBluetoothStateChanged(int state) {
        // Only STATE_ON and STATE_TURNING_OFF act. Stopping happens on TURNING_OFF, before the
        // adapter is fully off; STATE_OFF and STATE_TURNING_ON are ignored.
        switch (state){
            case BluetoothAdapter.STATE_ON:
                Logger.info("NearbyAdvertiser", "BT STATE_ON.");
                advertiser.startBrAndBleAdvertising();
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                Logger.info("NearbyAdvertiser", "BT STATE_TURNING_OFF.");
                advertiser.stopBrAndBleAdvertising();
                break;
        }
    }

    @Override
    public String getTag() {
        return "NearbyAdvertiser";
    }
}
