package com.huawei.hms.nearby;

/**
 * A type-flags-length-value record: type, flags and a 2-byte length form a 4-byte header, followed
 * by the value bytes.
 */
public class Tlv {
    protected byte flags;
    protected byte type;
    protected byte[] data;
    private boolean tracked;

    public Tlv(byte type, byte flags, byte[] value) {
        this(type, flags, value, false);
    }

    public Tlv(byte type, byte flags, byte[] value, boolean tracked) {
        this.tracked = false;
        this.type = type;
        this.flags = flags;
        this.data = value;
        this.tracked = tracked;
    }

    // Layout: type (1 byte), flags (1 byte), value length (2 bytes), value.
    public static Tlv parse(byte[] data, int length, BufferPool bufferPool) {
        StringBuilder sb;
        // A packet must be longer than the 4-byte header, and the stated length must fit within
        // data.
        if (4 >= length || data.length < length) {
            sb = new StringBuilder();
            sb.append("invalid packet length ");
            sb.append(length);
        } else {
            byte tlvType = data[0];
            // The type is a signed byte, so only 1 to 127 pass. Zero and bytes of 0x80 and above
            // are rejected.
            if (tlvType > 0) {
                byte tlvFlags = data[1];
                int valueLength = ByteUtil.toInt(data, 2);
                // The length must match exactly. For example, valueLength 10 requires length 14,
                // and both extra and missing bytes are rejected.
                int expectedLength = valueLength + 4;
                if (expectedLength == length) {
                    byte[] tlvValue = bufferPool != null ? bufferPool.obtain(valueLength) : new byte[valueLength];
                    System.arraycopy(data, 4, tlvValue, 0, valueLength);
                    return new Tlv(tlvType, tlvFlags, tlvValue);
                }
                sb = new StringBuilder();
                sb.append("invalid packet length ");
                sb.append(length);
                sb.append(", expected ");
                sb.append(expectedLength);
            } else {
                sb = new StringBuilder();
                sb.append("invalid type ");
                sb.append((int) tlvType);
            }
        }
        Logger.info("IoChannelTlv", sb.toString());
        return null;
    }

    public static boolean pack(Tlv ioChannelTlv, byte[] buffer, boolean logLength) {
        StringBuilder sb;
        String str;
        if (ioChannelTlv.data != null) {
            if (logLength) {
                Logger.info("IoChannelTlv", "ioChannelTlv.tlvValue.length: " + ioChannelTlv.data.length);
            }
            // The length field holds 2 bytes, so a value longer than 65535 cannot be encoded.
            if (ioChannelTlv.data.length > 65535) {
                sb = new StringBuilder();
                sb.append("TLV exceed max buffer len 65535, tlv length: ");
                sb.append(ioChannelTlv.data.length);
                str = sb.toString();
                Logger.error("IoChannelTlv", str);
                return false;
            }
        }
        // This is checked before any byte is written, so a failed pack leaves buffer unchanged.
        if (ioChannelTlv.packedLength() > buffer.length) {
            sb = new StringBuilder();
            sb.append("Packed data exceed buffer size ");
            sb.append(buffer.length);
            str = sb.toString();
            Logger.error("IoChannelTlv", str);
            return false;
        }
        buffer[0] = ioChannelTlv.type;
        buffer[1] = ioChannelTlv.flags;
        byte[] tlvValue = ioChannelTlv.data;
        if (tlvValue != null) {
            System.arraycopy(ByteUtil.toBytes(tlvValue.length), 0, buffer, 2, 2);
            System.arraycopy(tlvValue, 0, buffer, 4, tlvValue.length);
        }
        return true;
    }

    public boolean isTracked() {
        return this.tracked;
    }

    public void setFlag() {
        this.flags = (byte)(this.flags | 1);
    }

    public void setValue(byte[] ioChannelTlvValue) {
        this.data = ioChannelTlvValue;
    }

    public int packedLength() {
        byte[] tlvValue = this.data;
        // A null value packs to the 4-byte header alone. A 100-byte value packs to 104.
        return tlvValue != null ? tlvValue.length + 4 : 4;
    }

    public byte getType() {
        return this.type;
    }

    public byte[] getData() {
        return this.data;
    }

    public boolean hasFlag() {
        // Only bit 0 of flags is tested, which is the bit setFlag sets.
        return (this.flags & 1) == 1;
    }

    /**
     * Type of the acknowledgement an IoChannel returns for each frame it has handled; its value is
     * the frame's sequence number in 4 bytes.
     */
    public static final byte ACK_TYPE = 127;

    private int sequenceNumber;

    /**
     * The frame's number on its channel, counted from 1 in each direction (IoChannel sets it); for
     * an acknowledgement, the number of the frame it answers.
     */
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public boolean isAckMessage() {
        return type == ACK_TYPE;
    }

    /**
     * The base record has no content to pack and always returns false.
     */
    public boolean pack() {
        Logger.error("IoChannelTlv", "Error: packing base TLV");
        return false;
    }
}
