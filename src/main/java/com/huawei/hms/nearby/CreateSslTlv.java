/*
 * Encodes and decodes a command packet with two payload shapes. Commands 3 and 4 carry a value
 * byte followed by UTF-8 text; other commands carry one flags byte. parseCommand checks the
 * command range and hands bytes to parsePacket, which picks the shape. pack() writes the matching
 * shape back into the inherited data array.
 */
package com.huawei.hms.nearby;

import java.nio.charset.StandardCharsets;

/**
 * CreateSslTlv
 */
public class CreateSslTlv extends Tlv {
    private byte command;

    private String text;

    private byte flags = 0;

    private byte value;

    /**
     * The command byte and the value byte that come before the text in packText.
     */
    private int headerLength = 2;

    public CreateSslTlv(byte command, byte flags) {
        // Both constructors pass the same fixed tag, an empty payload that pack() replaces, and
        // true.
        super((byte) 3, (byte) 0, new byte[0], true);
        this.command = command;
        this.flags = flags;
    }

    public CreateSslTlv(byte command, byte value, String text) {
        super((byte) 3, (byte) 0, new byte[0], true);
        this.command = command;
        this.text = text;
        this.value = value;
    }

    /**
     * parse command
     *
     * @param dataTlv tlv
     * @return CreateSslTlv
     */
    public static CreateSslTlv parseCommand(Tlv dataTlv) {
        byte[] value = dataTlv.data;
        String errorString = null;
        if (value.length == 0) {
            errorString = "invalid CreateSslTlv packet, length=0";
        } else {
            byte command = value[0];
            // Command 6 passes this check but returns null below without a log.
            if (command <= 0 || command > 6) {
                errorString = "Invalid command " + command;
            } else {
                if (command <= 5) {
                    return parsePacket(value);
                }
                return null;
            }
        }
        Logger.e("CreateSslTlv", errorString);
        return null;
    }

    private void packText(String content) {
        // text must be non-null, so only the text constructor suits this path. Example: "abc" with
        // command 3 gives 2 + 3 = 5 bytes.
        data = new byte[headerLength + content.getBytes(StandardCharsets.UTF_8).length];
        data[0] = command;
        data[1] = value;
        System.arraycopy(content.getBytes(StandardCharsets.UTF_8), 0, data, 2,
            content.getBytes(StandardCharsets.UTF_8).length);
    }

    private static CreateSslTlv parsePacket(byte[] param) {
        String errorString = null;
        if (param.length == 0) {
            errorString = "Invalid ssl packet, length=0";
        } else {
            byte command = param[0];
            // body is the payload without its command byte.
            byte[] body = new byte[param.length - 1];
            System.arraycopy(param, 1, body, 0, param.length - 1);
            if (command == 3 || command == 4) {

                // The text form needs the value byte plus at least one text byte; the text is
                // decoded as UTF-8 and trimmed.
                if (body.length > 1) {
                    byte value = body[0];
                    byte[] ipPort = new byte[body.length - 1];
                    System.arraycopy(body, 1, ipPort, 0, ipPort.length);
                    String text = new String(ipPort, StandardCharsets.UTF_8).trim();
                    return new CreateSslTlv(command, value, text);
                }
                errorString = "Invalid ssl packet, value.length<=1";
            } else if (body.length != 0) {
                byte flags = body[0];
                return new CreateSslTlv(command, flags);
            } else {
                errorString = "Invalid ssl packet, value.length==0";
            }
        }
        Logger.e("CreateSslTlv", errorString);
        return null;
    }

    /**
     * pack data
     *
     * @return boolean
     */
    @Override
    public boolean pack() {
        // Command 5 and any command up to 1 take the two-byte flags form; commands 3 and 4 take
        // the text form.
        if (command <= 1 || command == 5) {
            data = new byte[2];
            data[0] = command;
            data[1] = flags;
        } else if (command >= 3 && command < 6) {
            packText(text);
        } else {
            Logger.e("CreateSslTlv", "Invalid command " + command);
            return false;
        }
        return true;
    }

    public String getText() {
        return text;
    }

    public byte getFlags() {
        return flags;
    }

    public byte getValue() {
        return value;
    }

    public byte getCommand() {
        return command;
    }
}
