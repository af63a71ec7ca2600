package com.huawei.hms.nearby.discovery;

/**
 * Options of one scan, passed through the engine's startScan.
 */
public class ScanOption {
}
