package com.huawei.hms.nearby;

/**
 * Byte helpers of the wire formats. Multi-byte numbers are little-endian (low byte first), as in
 * WifiBroadcastInfo; so the first two bytes of toBytes(n) are the 16-bit length a Tlv header holds.
 */
public final class ByteUtil {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ByteUtil() {
    }

    /**
     * An int as 4 bytes, low byte first.
     */
    public static byte[] toBytes(int value) {
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * The unsigned 16-bit value stored low byte first at offset (the Tlv length field).
     */
    public static int toInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8;
    }

    /**
     * The long held low byte first in up to 8 bytes (the inverse of encodeId).
     */
    public static long toLong(byte[] bytes) {
        long value = 0;
        for (int i = Math.min(bytes.length, 8) - 1; i >= 0; i--) {
            value = value << 8 | (bytes[i] & 0xff);
        }
        return value;
    }

    /**
     * A message id as 8 bytes, low byte first.
     */
    public static byte[] encodeId(long id) {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (id >> (8 * i));
        }
        return bytes;
    }

    /**
     * A field length as the two bytes CreateConnectionTlv writes; decodeLength reads them back.
     */
    public static byte[] encodeLength(int length) {
        return new byte[] {(byte) length, (byte) (length >> 8)};
    }

    public static int decodeLength(byte[] lenField) {
        return toInt(lenField, 0);
    }

    /**
     * Upper-case hex, two characters a byte; "" for null.
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
        }
        return sb.toString();
    }

    /**
     * The text key of an id or hash: its hex form (32 bytes give the 64 characters that fill a
     * 65-byte NUL-terminated field).
     */
    public static String bytesToString(byte[] bytes) {
        return toHexString(bytes);
    }
}
