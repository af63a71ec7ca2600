package com.huawei.hms.nearby;

/**
 * Hears how starting a HiBeacon advertisement went: 0 when it started, otherwise the error code
 * of android's AdvertiseCallback.onStartFailure. The base does nothing with it; subclasses act.
 */
public class HiBeaconAdvCallback {
    public void onHiBeaconAdvResult(int result) {
    }
}
