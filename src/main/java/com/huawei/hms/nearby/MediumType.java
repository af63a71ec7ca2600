package com.huawei.hms.nearby;

/**
 * The media an endpoint is found or reached over; DiscoverProtocol maps them to wire bytes.
 */
public enum MediumType {
    BLE,
    WIFI,
    BOTH
}
