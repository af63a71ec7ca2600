/*
 * Encodes and decodes a socket-setup packet whose first byte is a command and second byte a mode.
 * Command 1 is a short form with an optional extra byte when mode is 1. Command 2 carries a list
 * of socket pairs of 19 bytes each: a type byte, a 16-byte zero-padded name and a little-endian
 * port. These are followed by a zero pad byte and, for mode 1, a tail byte. parseCommand and
 * parsePacket decode received bytes, while pack() writes the same layouts through packSimple or
 * packPairs.
 */
package com.huawei.hms.nearby;

import com.huawei.secure.android.common.util.SafeString;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * CreateSocketTlv
 */
public class CreateSocketTlv extends Tlv {
    private byte command;

    private byte mode;

    /**
     * Null unless the pairs constructor was used; packPairs iterates it, so command 2 needs it
     * set.
     */
    private List<SocketPair> pairs = null;

    private byte extra;

    private byte tail;

    public CreateSocketTlv(byte command, byte mode) {
        super((byte) 5, (byte) 0, new byte[0]);
        this.command = command;
        this.mode = mode;
    }

    public CreateSocketTlv(byte command, byte mode, byte extra) {
        super((byte) 5, (byte) 0, new byte[0]);
        this.command = command;
        this.mode = mode;
        this.extra = extra;
    }

    public CreateSocketTlv(byte command, byte mode, List<SocketPair> pairs, byte tail) {
        this(command, mode);
        this.pairs = pairs;
        // pairs must be non-null here because its size is logged.
        Logger.d("CreateSocketTlv", "CreateSocketTlv, pairNum=" + this.pairs.size());
        this.tail = tail;
    }

    /**
     * parse command
     *
     * @param dataTlv tlv
     * @return CreateSocketTlv
     */
    public static CreateSocketTlv parseCommand(Tlv dataTlv) {
        byte[] value = dataTlv.data;
        if (value.length == 0) {
            Logger.e("CreateSocketTlv", "Invalid CreateSocketTlv packet, length=0");
            return null;
        } else {
            byte command = value[0];
            // Command 3 passes this range check but reaches the default branch below and returns
            // null.
            if (command == 0 || command > 3) {
                Logger.e("CreateSocketTlv", "invalid command " + command);
                return null;
            }
            switch (command) {
                case 1:
                    if (value.length < 2) {
                        Logger.e("CreateSocketTlv", "Invalid CreateSocketTlv packet, length<2");
                        return null;
                    }

                    byte mode = value[1];
                    byte extra = 0;
                    // The extra byte is optional: if a mode-1 packet ends after the mode byte,
                    // extra stays 0.
                    if (mode == 1 && 2 < value.length) {
                        extra = value[2];
                    }

                    return new CreateSocketTlv(command, mode, extra);
                case 2:
                    return parsePacket(value);
                case 0:
                case 3:
                default:
                    return null;
            }
        }
    }

    private static CreateSocketTlv parsePacket(byte[] value) {
        if (value.length < 3) {
            Logger.e("CreateSocketTlv", "Invalid CreateSocketTlv packet, length=" + value.length);
            return null;
        }

        Logger.d("CreateSocketTlv", "data[0] is " + value[0]);

        byte command = value[0];
        byte mode = value[1];
        List<SocketPair> pairs = new ArrayList<>();
        byte tail = 0;
        int offset = 2;
        // The loop parses a pair only when at least 20 bytes remain, enough for the 19-byte pair
        // plus the pad byte. Example: mode 0 with one pair is 2 + 19 + 1 = 22 bytes. At offset 2,
        // 21 < 22, so it parses. At offset 21, 40 < 22 fails and the loop stops on the pad byte.
        while (offset + 19 < value.length) {
            byte type = value[offset];
            Logger.e("CreateSocketTlv", "type=" + type);
            offset++;
            byte[] socketName = new byte[16];
            System.arraycopy(value, offset, socketName, 0, 16);
            String name = new String(socketName, StandardCharsets.UTF_8);
            // The name ends at the first zero byte; the padding after it is dropped. A name that
            // fills all 16 bytes has none and is kept whole.
            name = SafeString.substring(name, 0, (name + '\0').indexOf(0));

            int port = 0;
            // The low byte comes first. The mask on the high byte removes the sign extension of
            // the shifted byte. Example: bytes 0x90, 0x1F give 0x1F90 = 8080.
            port |= value[offset + 16] & 255;
            port |= 65280 & value[offset + 16 + 1] << 8;
            pairs.add(new SocketPair(type, name, port));
            // Together with the offset++ above, this advances the full 19 bytes of one pair.
            offset += 18;
        }

        if (value[offset] != 0) {
            Logger.w("CreateSocketTlv", "tail pending isn't 0");
        }
        offset++;
        if (mode == 1) {
            if (offset < value.length) {
                tail = value[offset];
            } else {
                tail = 1;
            }
        }

        return new CreateSocketTlv(command, mode, pairs, tail);
    }

    private void packPairs() {

        // each pair: type byte, 16-byte name and 2-byte port
        int len = pairs.size() * 19 + 3;
        if (mode == 1) {
            len++;
        }
        data = new byte[len];

        data[0] = command;
        data[1] = mode;
        int offset = 2;
        for (SocketPair pair : pairs) {
            data[offset] = pair.getType();
            offset++;
            // Name bytes shorter than 16 leave the rest of the slot zero, and the parser cuts the
            // name at that first zero.
            System.arraycopy(pair.getName().getBytes(StandardCharsets.UTF_8), 0, data, offset,
                pair.getName().getBytes(StandardCharsets.UTF_8).length);
            offset += 16;
            data[offset] = (byte) (pair.getPort() & 255);
            offset++;
            data[offset] = (byte) (pair.getPort() >> 8 & 255);
            offset++;
        }
        data[offset] = 0;
        if (mode == 1) {
            data[offset + 1] = tail;
        }
    }

    @Override
    public boolean pack() {
        Logger.d("CreateSocketTlv", "pack mCmd is: " + command);

        // Commands other than 1 and 2 leave data unchanged and make pack() return false.
        if (command == 2) {
            packPairs();
        } else if (command == 1) {
            packSimple();
        } else {
            Logger.e("CreateSocketTlv", "Invalid command " + command);
            return false;
        }
        return true;
    }

    public List<SocketPair> getPairs() {
        return this.pairs;
    }

    public byte getExtra() {
        return this.extra;
    }

    public byte getTail() {
        return tail;
    }

    public byte getCommand() {
        return command;
    }

    public byte getMode() {
        return mode;
    }

    /**
     * Writes command and mode, plus the extra byte only when mode is 1: 2 or 3 bytes in all.
     */
    public void packSimple() {
        int len = 2;
        if (mode == 1) {
            len++;
        }
        data = new byte[len];
        data[0] = command;
        data[1] = mode;
        if (mode == 1) {
            data[2] = extra;
        }
    }

    /**
     * SocketPair
     */
    public static class SocketPair {
        private byte type;

        private String name;

        private int port;

        public SocketPair(byte type, String name, int port) {
            this.type = type;
            this.name = name;
            this.port = port;
        }

        public String getName() {
            return this.name;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public int getPort() {
            return port;
        }

        public byte getType() {
            return type;
        }

        @Override
        public String toString() {
            return "TYPE: " + type + ":" + name + ":" + port;
        }
    }
}
