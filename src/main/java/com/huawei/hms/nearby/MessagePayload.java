package com.huawei.hms.nearby;

/**
 * The payload of a MessageHeader: the media it is sent over.
 */
public class MessagePayload {
    private final MediumType mediums;

    public MessagePayload(MediumType mediums) {
        this.mediums = mediums;
    }

    public MediumType getMediums() {
        return mediums;
    }
}
