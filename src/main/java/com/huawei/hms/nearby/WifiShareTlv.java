package com.huawei.hms.nearby;

import java.nio.charset.StandardCharsets;

/**
 * Type-7 TLV of a Wi-Fi share exchange. Its value is the data type (1 a shared config, 2 the
 * receiver's result), the status (4 bytes, low byte first), then the SSID and the password, each
 * as a 2-byte length and its UTF-8 bytes. A null password is sent as an empty one.
 */
public class WifiShareTlv extends Tlv {
    static final byte TYPE = 7;

    private final byte dataType;

    private final WifiShareConfig config;

    private final int status;

    public WifiShareTlv(byte dataType, WifiShareConfig config, int status) {
        super(TYPE, (byte) 0, new byte[0]);
        this.dataType = dataType;
        this.config = config;
        this.status = status;
    }

    /**
     * Reads a received type-7 frame; null when it is of another type or too short.
     */
    public static WifiShareTlv parse(Tlv tlv) {
        byte[] value = tlv.getData();
        if (tlv.getType() != TYPE || value == null || value.length < 9) {
            Logger.error("WifiShareTlv", "invalid WifiShareTlv packet");
            return null;
        }
        int ssidLength = ByteUtil.toInt(value, 5);
        int passwordOffset = 7 + ssidLength;
        if (passwordOffset + 2 > value.length
            || passwordOffset + 2 + ByteUtil.toInt(value, passwordOffset) > value.length) {
            Logger.error("WifiShareTlv", "invalid WifiShareTlv field length");
            return null;
        }
        String ssid = new String(value, 7, ssidLength, StandardCharsets.UTF_8);
        String password = new String(value, passwordOffset + 2, ByteUtil.toInt(value, passwordOffset),
            StandardCharsets.UTF_8);
        int status = (value[1] & 0xff) | (value[2] & 0xff) << 8 | (value[3] & 0xff) << 16 | (value[4] & 0xff) << 24;
        return new WifiShareTlv(value[0], new WifiShareConfig(ssid, password), status);
    }

    @Override
    public boolean pack() {
        byte[] ssid = bytesOf(config.getSsid());
        byte[] password = bytesOf(config.getPassword());
        byte[] value = new byte[9 + ssid.length + password.length];
        value[0] = dataType;
        System.arraycopy(ByteUtil.toBytes(status), 0, value, 1, 4);
        System.arraycopy(ByteUtil.encodeLength(ssid.length), 0, value, 5, 2);
        System.arraycopy(ssid, 0, value, 7, ssid.length);
        System.arraycopy(ByteUtil.encodeLength(password.length), 0, value, 7 + ssid.length, 2);
        System.arraycopy(password, 0, value, 9 + ssid.length, password.length);
        setValue(value);
        return true;
    }

    private static byte[] bytesOf(String text) {
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    public byte getDataType() {
        return dataType;
    }

    public WifiShareConfig getConfig() {
        return config;
    }

    public int getStatus() {
        return status;
    }
}
