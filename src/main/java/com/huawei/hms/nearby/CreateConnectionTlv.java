/*
 * Encodes and decodes the payload of a connection-setup packet whose first byte is a command. The
 * info command carries endpoint details as a series of sub-fields, each a type byte, a two-byte
 * length and a value; the other accepted commands carry one extra code byte. parseCommand turns
 * received bytes into an instance, routing the info command through parseConnectionInfo and
 * fromEndpointInfo. pack() runs the other way and fills the inherited data array from the fields.
 */
package com.huawei.hms.nearby;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

public class CreateConnectionTlv extends Tlv {
    /**
     * First payload byte; it decides whether pack() writes the sub-field layout or the two-byte
     * form.
     */
    private byte command;

    private byte value;

    /**
     * Null for two-byte commands. packConnectionInfo dereferences it and its id, name and service
     * id, so all must be non-null for the info command.
     */
    private EndpointInfo endpointInfo;

    public CreateConnectionTlv(byte command, byte data) {
        this(null, command, data);
    }

    public CreateConnectionTlv(EndpointInfo endpointInfo) {
        this(endpointInfo, ConnectionSession.COMMAND_INFO, (byte) 0);
    }

    private CreateConnectionTlv(EndpointInfo endpointInfo, byte command, byte data) {
        // Starts with a fixed tag and an empty payload; pack() replaces data later.
        super((byte) 2, (byte) 0, new byte[0]);
        this.command = command;
        this.value = data;
        this.endpointInfo = endpointInfo;
    }

    // writes type, encoded length and value; returns the offset after the field
    private int writeField(byte[] data, int offset, byte type, byte[] rawData) {
        data[offset] = type;
        offset++;
        // The offset advances by however many bytes encodeLength returns, so the caller's array
        // must have room for that many.
        byte[] encodedLenByte = ByteUtil.encodeLength(rawData.length);
        System.arraycopy(encodedLenByte, 0, data, offset, encodedLenByte.length);
        offset += encodedLenByte.length;
        System.arraycopy(rawData, 0, data, offset, rawData.length);
        offset += rawData.length;
        return offset;
    }

    /**
     * parse command
     *
     * @param dataTlv tlv
     * @return CreateConnectionTlv
     */
    public static CreateConnectionTlv parseCommand(Tlv dataTlv) {
        byte[] value = dataTlv.data;
        String errorString = null;
        // An empty payload has no command byte and is rejected with a log.
        if (value.length == 0) {
            errorString = "invalid CreateConnectionTlv packet, length=0";
        } else {
            byte command = value[0];
            // Bytes are signed, so a negative command passes this check; it matches no branch
            // below and returns null without a log.
            if (command == 0 || command > 5) {
                errorString = "invliad command " + command;
            } else {
                if (command == ConnectionSession.COMMAND_INFO) {
                    return parseConnectionInfo(value);
                }
                if (command == 5 || command == ConnectionSession.COMMAND_ACCEPT
                    || command == ConnectionSession.COMMAND_REJECT || command == 4) {
                    // These commands need a code byte after the command, so the payload must be at
                    // least two bytes.
                    if (value.length >= 2) {
                        return new CreateConnectionTlv(command, value[1]);
                    } else {
                        errorString = "packet error, code field not found";
                    }
                } else {
                    return null;
                }
            }
        }
        Logger.e("CreateConnecetionTlv", errorString);
        return null;
    }

    private static CreateConnectionTlv fromEndpointInfo(EndpointInfo endpointInfo) {
        // Accepts the parsed fields only when the three strings are non-empty, a medium type was
        // decoded, and capability is not -1, which is its value when no capability field was read.
        // numMedium is not checked.
        if (TextUtils.isEmpty(endpointInfo.getConnectionName()) || TextUtils.isEmpty(endpointInfo.getServiceId()) ||
            endpointInfo.getMediumType() == null || TextUtils.isEmpty(endpointInfo.getEndpointId())
            || endpointInfo.getCapability() == -1) {
            Logger.e("CreateConnecetionTlv", "invalid endpoint info");
            return null;
        }

        return new CreateConnectionTlv(endpointInfo);
    }

    private static CreateConnectionTlv parseConnectionInfo(byte[] param) {
        String connectionName = null;
        String serviceId = null;
        MediumType mediumType = null;
        String endpointId = null;
        byte capability = -1;
        byte numMedium = 0;
        // Offset 1 skips the command byte.
        int offset = 1;
        while (offset < param.length) {
            // At least three bytes must remain: the type byte and the two length bytes.
            if ((offset + 2) < param.length) {
                int type = param[offset++];
                if (type <= 0 || type > 6) {
                    Logger.d("CreateConnecetionTlv", "invalid type " + type);
                    break;
                }

                byte[] lenField = new byte[2];
                System.arraycopy(param, offset, lenField, 0, lenField.length);
                int length = ByteUtil.decodeLength(lenField);
                // Rejects a length that runs past the array. Example: payload [cmd, 1, len=3,
                // 'a','b','c'] is 7 bytes; after the type byte offset is 2, 7-2-2 = 3, so length 3
                // fits exactly.
                if (length > param.length - offset - 2) {
                    Logger.d("CreateConnecetionTlv", "length = " + length + ", data.length - offset - 2" + (param.length - offset));
                    break;
                }
                offset += 2;
                byte[] value = new byte[length];
                System.arraycopy(param, offset, value, 0, length);
                offset += length;

                // Medium type, capability and numMedium are read from value[0], so these fields
                // must be exactly one byte.
                if ((type == 3 || type >= 5) && length != 1) {
                    Logger.d("CreateConnecetionTlv", "invalid strategy length" + length);
                    break;
                }

                // A repeated type overwrites the earlier value. Strings are decoded as UTF-8 and
                // trimmed.
                if (type == 1) {
                    connectionName = new String(value, StandardCharsets.UTF_8).trim();
                } else if (type == 2) {
                    serviceId = new String(value, StandardCharsets.UTF_8).trim();
                } else if (type == 4) {
                    endpointId = new String(value, StandardCharsets.UTF_8).trim();
                } else if (type == 3) {
                    mediumType = DiscoverProtocol.decodeMediumType(value[0]);
                } else if (type == 6) {
                    numMedium = value[0];
                } else {
                    // Only type 5 reaches here, because types 1 to 6 are the only ones let through
                    // and 1, 2, 3, 4 and 6 are handled above.
                    capability = value[0];
                }
            } else {
                Logger.d("CreateConnecetionTlv", "offset + 2 " + (offset + 2) + ", data.length " + param.length);
                break;
            }
        }
        return fromEndpointInfo(
            new EndpointInfo(connectionName, serviceId, mediumType, endpointId, capability, numMedium));
    }

    private void packConnectionInfo() {
        byte[] endpointId = endpointInfo.getEndpointId().getBytes(StandardCharsets.UTF_8);
        byte[] connectionName = endpointInfo.getConnectionName().getBytes(StandardCharsets.UTF_8);
        byte[] serviceId = endpointInfo.getServiceId().getBytes(StandardCharsets.UTF_8);
        byte[] mediumType = new byte[1];
        mediumType[0] = DiscoverProtocol.encodeMediumType(endpointInfo.getMediumType());
        byte[] capability = new byte[1];
        capability[0] = endpointInfo.getCapability();

        byte[] numMedium = new byte[1];
        // The medium count written is always 4, whatever the endpoint info holds.
        numMedium[0] = 4;
        // six fields: one type byte and two length bytes each, the three one-byte values and the command byte
        int packLen = 6 + 6 * 2 + mediumType.length + capability.length + numMedium.length;
        // Example: name "ab", service id "s", endpoint id "e1" gives 6 + 12 + 3 + 2 + 1 + 2 + 1 =
        // 27 bytes.
        packLen += connectionName.length + serviceId.length + endpointId.length + 1;
        data = new byte[packLen];
        data[0] = ConnectionSession.COMMAND_INFO;
        int offset = 1;
        offset = writeField(data, offset, (byte) 1, connectionName);
        offset = writeField(data, offset, (byte) 4, endpointId);
        offset = writeField(data, offset, (byte) 2, serviceId);
        offset = writeField(data, offset, (byte) 3, mediumType);
        offset = writeField(data, offset, (byte) 6, numMedium);
        // The fields are written in the order 1, 4, 2, 3, 6, 5. parseConnectionInfo matches by
        // type, so it accepts any order.
        writeField(data, offset, (byte) 5, capability);
    }

    /**
     * pack data
     *
     * @return boolean
     */
    @Override
    public boolean pack() {
        // Both branches replace the inherited data array. An unknown command leaves data unchanged
        // and returns false.
        if (command == ConnectionSession.COMMAND_INFO) {
            packConnectionInfo();
        } else if (command == 5 || command == ConnectionSession.COMMAND_ACCEPT
            || command == ConnectionSession.COMMAND_REJECT || command == 4) {
            data = new byte[2];
            data[0] = command;
            data[1] = value;
        } else {
            Logger.e("CreateConnecetionTlv", "Invalid command " + command);
            return false;
        }
        Logger.d("CreateConnecetionTlv", "pack cmdData success, len=" + data.length);
        return true;
    }

    public byte getCommand() {
        return command;
    }

    public byte getValue() {
        return value;
    }

    public EndpointInfo getEndpointInfo() {
        return endpointInfo;
    }
}
