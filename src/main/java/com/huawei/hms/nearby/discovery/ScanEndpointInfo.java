package com.huawei.hms.nearby.discovery;

/**
 * What a scan tells of an endpoint it found: the service it broadcasts and its name.
 */
public final class ScanEndpointInfo {
    private final String serviceId;

    private final String name;

    public ScanEndpointInfo(String serviceId, String name) {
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
