package com.huawei.hms.nearby;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import java.util.List;

/**
 * One caller's HiBeacon scan. Its android ScanCallback hands each result that carries service data
 * under the HiBeacon UUID to the caller's listener; a failed scan is dropped from the central, so a
 * screen change does not restart it, and its code goes to the listener.
 */
public class ScanTask {
    private static final ParcelUuid HIBEACON_UUID = ParcelUuid.fromString("0000fdee-0000-1000-8000-00805f9b34fb");

    private final ScanResultListener listener;

    private final HiBeaconCentral central;

    private final ScanTaskCallback callback = new ScanTaskCallback();

    ScanTask(ScanResultListener listener, ShareConfig reference, HiBeaconCentral central) {
        this.listener = listener;
        this.central = central;
    }

    ScanTaskCallback getCallback() {
        return callback;
    }

    private void deliver(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] data = record == null ? null : record.getServiceData(HIBEACON_UUID);
        if (data == null || data.length == 0) {
            return;
        }
        listener.onScanResult(result.getDevice().getAddress(), data);
    }

    /**
     * The android side of the task.
     */
    public class ScanTaskCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            deliver(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                deliver(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Logger.error("ScanTask", "scan failed " + errorCode);
            central.stopHiBeaconScan(listener);
            listener.onScanFailed(errorCode);
        }
    }
}
