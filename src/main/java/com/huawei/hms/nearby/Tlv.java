/*
 * Type-length-value frame used on an IoChannel: a 1-byte type, a 1-byte flags field, a 2-byte
 * value length and then the value. parse rebuilds a Tlv from a received buffer after checking its
 * lengths and type, and pack writes one into a caller's buffer. packedLength gives the size pack
 * needs. Bit 0 of flags is read by hasFlag and set by setFlag, and type 127 marks
 * acknowledgements.
 */
package com.huawei.hms.nearby;

public class Tlv {
    protected byte flags;
    protected byte type;
    protected byte[] data;
    private boolean tracked;

    public Tlv(byte type, byte flags, byte[] value) {
        this(type, flags, value, false);
    }

    public Tlv(byte type, byte flags, byte[] value, boolean tracked) {
        this.type = type;
        this.flags = flags;
        this.data = value;
        this.tracked = tracked;
    }

    // Layout: type (1 byte), flags (1 byte), value length (2 bytes), value.
    public static Tlv parse(byte[] data, int length, BufferPool bufferPool) {
        String message;
        // A length of 4 or less is rejected, so a frame with an empty value never parses; a length
        // beyond the array is rejected too.
        if (4 >= length || data.length < length) {
            message = "invalid packet length " + length;
        } else {
            byte tlvType = data[0];
            // Type is a signed byte, so 0 and any byte at or above 0x80 (negative) count as
            // invalid.
            if (tlvType > 0) {
                byte tlvFlags = data[1];
                int valueLength = ByteUtil.toInt(data, 2);
                int expectedLength = valueLength + 4;
                // The declared value length must fill the packet exactly: a value length of 10
                // needs a packet length of 14.
                if (expectedLength == length) {
                    byte[] tlvValue = bufferPool != null ? bufferPool.obtain(valueLength) : new byte[valueLength];
                    System.arraycopy(data, 4, tlvValue, 0, valueLength);
                    return new Tlv(tlvType, tlvFlags, tlvValue);
                }
                message = "invalid packet length " + length + ", expected " + expectedLength;
            } else {
                message = "invalid type " + tlvType;
            }
        }
        Logger.info("IoChannelTlv", message);
        return null;
    }

    /**
     * pack writes type, flags, length and value in that order at offsets 0, 1, 2 and 4, and
     * returns false without writing if a check fails.
     */
    public static boolean pack(Tlv tlv, byte[] buffer, boolean logLength) {
        if (tlv.data != null) {
            if (logLength) {
                Logger.info("IoChannelTlv", "ioChannelTlv.tlvValue.length: " + tlv.data.length);
            }
            // 65535 is the largest length the 2-byte field can hold.
            if (tlv.data.length > 65535) {
                Logger.error("IoChannelTlv", "TLV exceed max buffer len 65535, tlv length: " + tlv.data.length);
                return false;
            }
        }
        // A 10-byte value needs 14 bytes, so a 12-byte buffer is refused.
        if (tlv.packedLength() > buffer.length) {
            Logger.error("IoChannelTlv", "Packed data exceed buffer size " + buffer.length);
            return false;
        }
        buffer[0] = tlv.type;
        buffer[1] = tlv.flags;
        byte[] tlvValue = tlv.data;
        // With null data only bytes 0 and 1 are written.
        if (tlvValue != null) {
            // Copies the first two bytes of ByteUtil's encoding of the length.
            System.arraycopy(ByteUtil.toBytes(tlvValue.length), 0, buffer, 2, 2);
            System.arraycopy(tlvValue, 0, buffer, 4, tlvValue.length);
        }
        return true;
    }

    public boolean isTracked() {
        return this.tracked;
    }

    public void setFlag() {
        // Sets bit 0 and leaves the other flag bits unchanged.
        this.flags = (byte)(this.flags | 1);
    }

    public void setValue(byte[] value) {
        this.data = value;
    }

    public int packedLength() {
        byte[] tlvValue = this.data;
        // The 4 header bytes are counted even when the value is null.
        return tlvValue != null ? tlvValue.length + 4 : 4;
    }

    public byte getType() {
        return this.type;
    }

    public byte[] getData() {
        return this.data;
    }

    public boolean hasFlag() {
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

    public boolean pack() {
        // The base class has no packing of its own, so this always returns false.
        Logger.error("IoChannelTlv", "Error: packing base TLV");
        return false;
    }
}
