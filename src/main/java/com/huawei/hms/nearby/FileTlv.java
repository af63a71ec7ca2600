package com.huawei.hms.nearby;

/**
 * One frame of a transfer: the kind of transfer (flag: 1 a file, 2 bytes, 3 a stream), the id of
 * the data it belongs to (sessionId), what the frame is (subType, also read as the command) and
 * its payload. On the wire its value is flag, subType, the id's length, the id, then the payload.
 * A frame with Tlv's flag bit set is a fragment: the frames after it up to one without the bit
 * carry the rest of the payload (TlvChannel splits and joins them).
 * Sub-types from the sender: 1 start (file) or data (bytes, stream), 2 data (file) or failed
 * (stream), 3 end, 4 cancelled; from the receiver: 5 cancelled, 6 failed, 7 all received.
 */
public class FileTlv extends Tlv {
    public static final byte TYPE = 4;

    static final byte FLAG_FILE = 1;

    static final byte FLAG_BYTES = 2;

    static final byte FLAG_STREAM = 3;

    private static final int HEADER_LENGTH = 3;

    private final byte flag;

    private final byte[] sessionId;

    private final byte subType;

    private final byte[] payload;

    private ChunkBuffer chunkBuffer;

    public FileTlv(byte flag, byte[] sessionId, byte subType, byte[] payload) {
        super(TYPE, (byte) 0, null);
        this.flag = flag;
        this.sessionId = sessionId;
        this.subType = subType;
        this.payload = payload != null ? payload : new byte[0];
    }

    /**
     * The transfer frame a received Tlv holds, or null when it is not a valid one.
     */
    static FileTlv parse(Tlv tlv) {
        byte[] value = tlv.getData();
        if (tlv.getType() != TYPE || value == null || value.length < HEADER_LENGTH
            || value.length < HEADER_LENGTH + (value[2] & 0xff)) {
            Logger.error("FileTlv", "invalid transfer frame");
            return null;
        }
        int idLength = value[2] & 0xff;
        byte[] id = new byte[idLength];
        System.arraycopy(value, HEADER_LENGTH, id, 0, idLength);
        byte[] payload = new byte[value.length - HEADER_LENGTH - idLength];
        System.arraycopy(value, HEADER_LENGTH + idLength, payload, 0, payload.length);
        FileTlv fileTlv = new FileTlv(value[0], id, value[1], payload);
        if (tlv.hasFlag()) {
            fileTlv.setFlag();
        }
        return fileTlv;
    }

    @Override
    public boolean pack() {
        int length = HEADER_LENGTH + sessionId.length + payload.length;
        if (length > 65535 || sessionId.length > 255) {
            Logger.error("FileTlv", "transfer frame too long: " + length);
            return false;
        }
        byte[] value = new byte[length];
        value[0] = flag;
        value[1] = subType;
        value[2] = (byte) sessionId.length;
        System.arraycopy(sessionId, 0, value, HEADER_LENGTH, sessionId.length);
        System.arraycopy(payload, 0, value, HEADER_LENGTH + sessionId.length, payload.length);
        data = value;
        return true;
    }

    public int getFlag() {
        return flag;
    }

    public byte[] getSessionId() {
        return sessionId;
    }

    public byte getSubType() {
        return subType;
    }

    public int getCommand() {
        return subType;
    }

    /**
     * The payload (not the packed value).
     */
    @Override
    public byte[] getData() {
        return payload;
    }

    /**
     * The pool the payload was taken from; it gets the payload back if the channel refuses the
     * frame.
     */
    public void setChunkBuffer(ChunkBuffer chunkBuffer) {
        this.chunkBuffer = chunkBuffer;
    }

    ChunkBuffer getChunkBuffer() {
        return chunkBuffer;
    }
}
