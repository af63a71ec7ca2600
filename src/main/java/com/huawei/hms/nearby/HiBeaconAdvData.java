package com.huawei.hms.nearby;

/**
 * One HiBeacon advertisement: a type byte and the packed data. getPayload() is what goes out as
 * service data under the fdee UUID: the type first, then the data as packed.
 */
public final class HiBeaconAdvData {
    private final byte type;

    private final byte[] data;

    private HiBeaconAdvData(byte type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public byte[] getPayload() {
        byte[] payload = new byte[data.length + 1];
        payload[0] = type;
        System.arraycopy(data, 0, payload, 1, data.length);
        return payload;
    }

    public static class Builder {
        private byte type;

        private byte[] data = new byte[0];

        public Builder setType(byte type) {
            this.type = type;
            return this;
        }

        public Builder setData(byte[] data) {
            this.data = data;
            return this;
        }

        public HiBeaconAdvData build() {
            return new HiBeaconAdvData(type, data);
        }
    }
}
