package com.huawei.hms.nearby;

/**
 * The service a broadcast offers connections for: its service id (also the name the BR server
 * listens under) and the name this device shows to peers.
 */
public class AdvertiseServiceInfo {
    private final String serviceId;

    private final String name;

    public AdvertiseServiceInfo(String serviceId, String name) {
        this.serviceId = serviceId;
        this.name = name;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getName() {
        return name;
    }
}
