package com.huawei.hms.nearby;

/**
 * What a Wi-Fi scan asks the discovery core for. The service id is kept hashed as
 * WifiBroadcastInfo hashes it, since that is what broadcasts carry, and the hash is mapped back to
 * the plain id in NstackxEventDispatcher so found records can be named. The scanning device
 * registers under the engine id with Nearby's business type, which WifiBroadcastInfo leaves 0 too.
 */
public class WifiScanParams {
    private static final short BUSINESS_TYPE = 0;

    private String serviceId;

    private byte discoveryMode;

    private byte scanPriority;

    private byte mediumType;

    private String engineId;

    private byte deviceType;

    public void setServiceId(String serviceId) {
        byte[] hashValue = new byte[32];
        if (!DiscoverProtocol.hashIntoBuffer(serviceId, hashValue, 32)) {
            return;
        }
        this.serviceId = ByteUtil.bytesToString(hashValue);
        NstackxEventDispatcher.getInstance().addServiceIdMapping(this.serviceId, serviceId);
    }

    public void setDiscoveryMode(byte discoveryMode) {
        this.discoveryMode = discoveryMode;
    }

    public void setScanPriority(byte scanPriority) {
        this.scanPriority = scanPriority;
    }

    public void setMediumType(byte mediumType) {
        this.mediumType = mediumType;
    }

    public void setEngineId(String engineId) {
        this.engineId = engineId;
    }

    public void setDeviceType(byte deviceType) {
        this.deviceType = deviceType;
    }

    public String getEngineId() {
        return engineId;
    }

    public short getBusinessType() {
        return BUSINESS_TYPE;
    }

    /** The hashed service id a broadcast must carry to be found. */
    public String getScanFilter() {
        return serviceId;
    }

    public byte[] getScanOptions() {
        return new byte[] {discoveryMode, scanPriority, deviceType};
    }

    /** The media scanned, as DiscoverProtocol encodes them. */
    public byte getMediumType() {
        return mediumType;
    }
}
