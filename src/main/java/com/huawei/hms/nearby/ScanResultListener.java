package com.huawei.hms.nearby;

/**
 * Hears one HiBeacon scan: the sender's address and HiBeacon service data of each result, and the
 * code of a failed scan.
 */
public interface ScanResultListener {
    void onScanResult(String address, byte[] serviceData);

    void onScanFailed(int errorCode);
}
