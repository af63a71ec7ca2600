package com.huawei.hms.nearby;

import com.huawei.hms.nearby.discovery.BroadcastOption;

/**
 * What one broadcast advertises, as the header the three media carry: the service id (sender id),
 * this device's endpoint id (sender name), the name it shows (receiver id) and the media it can be
 * reached over (payload), together with the caller's broadcast option.
 */
public class AdvertiseParams extends MessageHeader {
    private final BroadcastOption advertiseOption;

    public AdvertiseParams(String serviceId, String endpointId, String name, MediumType mediums,
        BroadcastOption advertiseOption) {
        super((byte) 0, (byte) 0, serviceId, endpointId, name, new MessagePayload(mediums));
        this.advertiseOption = advertiseOption;
    }

    /** The id this device is known by: the endpoint id, under which the Wi-Fi core registers it. */
    public String getDeviceId() {
        return getSenderName();
    }

    public BroadcastOption getAdvertiseOption() {
        return advertiseOption;
    }
}
