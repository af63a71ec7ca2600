package com.huawei.hms.nearby;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

/**
 * One running HiBeacon advertisement. Its callback is the one handed to the system advertiser
 * (and used again to stop it); it reports the start result to the caller's HiBeaconAdvCallback.
 */
public class AdvertiseTask {
    private final HiBeaconAdvCallback advCallback;

    private final AdvertiseTaskCallback callback = new AdvertiseTaskCallback();

    public AdvertiseTask(HiBeaconAdvCallback advCallback) {
        this.advCallback = advCallback;
    }

    public AdvertiseTaskCallback getCallback() {
        return callback;
    }

    public class AdvertiseTaskCallback extends AdvertiseCallback {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Logger.info("AdvertiseTask", "advertising started");
            advCallback.onHiBeaconAdvResult(0);
        }

        @Override
        public void onStartFailure(int errorCode) {
            Logger.error("AdvertiseTask", "advertising failed: " + errorCode);
            advCallback.onHiBeaconAdvResult(errorCode);
        }
    }
}
