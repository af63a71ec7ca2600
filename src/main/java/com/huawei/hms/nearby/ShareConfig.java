/*
 * Holds an immutable share setting built through Builder, which accepts only business type 3.
 */
package com.huawei.hms.nearby;

/**
 * ShareConfig
 */
public class ShareConfig {
    private String ssid;

    private byte type;

    private int value;

    private ShareConfig(byte type, String ssid, int value) {
        this.type = type;
        this.ssid = ssid;
        this.value = value;
    }

    String getSsid() {
        return ssid;
    }

    byte getType() {
        return type;
    }

    int getValue() {
        return value;
    }

    /**
     * builder of ShareConfig
     */
    public static final class Builder {
        private String ssid;

        private byte type;

        private int value;

        public Builder(byte type) {
            // value starts at Integer.MIN_VALUE and is not changed anywhere in Builder, so build
            // passes it through unchanged.
            this.value = Integer.MIN_VALUE;
            // Any other type throws before a Builder exists.
            if (type != 3) {
                throw new IllegalArgumentException("wrong business type");
            }
            this.type = type;
        }

        public ShareConfig build() {
            // ssid is never assigned in Builder, so it is passed as null.
            return new ShareConfig(type, ssid, value);
        }
    }
}
