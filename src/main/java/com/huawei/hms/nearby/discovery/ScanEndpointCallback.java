package com.huawei.hms.nearby.discovery;

/**
 * The class a caller extends to hear a scan; the SDK takes it as its ScanListener.
 */
public abstract class ScanEndpointCallback implements ScanListener {
}
