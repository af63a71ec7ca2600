package com.huawei.hms.nearby.discovery;

/**
 * The callback a caller hands to the engine's startScan; the engine reports what the scan finds
 * through it.
 */
public abstract class DiscoveryCallback {
    /** An endpoint broadcasting the service scanned for was found. */
    public abstract void onFound(String endpointId, ScanEndpointInfo scanEndpointInfo);
}
