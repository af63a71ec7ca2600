/*
 * Keeps one endpoint's handshake values exactly as given at construction; every field is final, so
 * an instance never changes and each getter returns what the constructor received.
 */
package com.huawei.hms.nearby;

/**
 * What one endpoint tells the other in the CreateConnectionTlv handshake. capability -1 means
 * "not received".
 */
public class EndpointInfo {
    private final String connectionName;

    private final String serviceId;

    private final MediumType mediumType;

    private final String endpointId;

    private final byte capability;

    private final byte numMedium;

    /**
     * Stores each argument as passed, with no checks: a null name, id or medium type is kept and
     * comes back as null from its getter.
     */
    public EndpointInfo(String connectionName, String serviceId, MediumType mediumType, String endpointId,
        byte capability, byte numMedium) {
        this.connectionName = connectionName;
        this.serviceId = serviceId;
        this.mediumType = mediumType;
        this.endpointId = endpointId;
        this.capability = capability;
        this.numMedium = numMedium;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public String getServiceId() {
        return serviceId;
    }

    public MediumType getMediumType() {
        return mediumType;
    }

    public String getEndpointId() {
        return endpointId;
    }

    public byte getCapability() {
        return capability;
    }
}
