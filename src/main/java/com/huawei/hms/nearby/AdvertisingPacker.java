package com.huawei.hms.nearby;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The HiBeacon data of a broadcast, read back by discovery. Fields are taken from the header as
 * WifiBroadcaster maps them (sender id = service id, sender name = endpoint id, receiver id =
 * endpoint name, sub type = ability, payload mediums = policy). Layout, at most 23 bytes so the
 * legacy advertisement (flags, the fdee service data header and HiBeaconAdvData's type byte) stays
 * within 31:
 * <pre>
 * [0]      layout version (1)
 * [1..4]   first 4 bytes of the service id's SHA-256
 * [5..9]   endpoint id, UTF-8, NUL padded
 * [10]     ability
 * [11]     policy (DiscoverProtocol.encodeMediumType)
 * [12..]   endpoint name, UTF-8, cut to the 11 bytes left at a character boundary
 * </pre>
 */
public class AdvertisingPacker {
    private static final byte VERSION = 1;

    private static final int HASH_LENGTH = 4;

    private static final int ENDPOINT_ID_OFFSET = 1 + HASH_LENGTH;

    private static final int ENDPOINT_ID_LENGTH = 5;

    private static final int HEADER_LENGTH = ENDPOINT_ID_OFFSET + ENDPOINT_ID_LENGTH + 2;

    private static final int MAX_LENGTH = 23;

    private final MessageHeader request;

    public AdvertisingPacker(MessageHeader request) {
        this.request = request;
    }

    public byte[] pack() {
        byte[] name = fit(request.getReceiverId(), MAX_LENGTH - HEADER_LENGTH);
        byte[] packed = new byte[HEADER_LENGTH + name.length];
        packed[0] = VERSION;
        byte[] hash = serviceHash(request.getSenderId());
        System.arraycopy(hash, 0, packed, 1, HASH_LENGTH);
        byte[] endpointId = fit(request.getSenderName(), ENDPOINT_ID_LENGTH);
        System.arraycopy(endpointId, 0, packed, ENDPOINT_ID_OFFSET, endpointId.length);
        packed[HEADER_LENGTH - 2] = request.getSubType();
        MessagePayload payload = request.getPayload();
        packed[HEADER_LENGTH - 1] = DiscoverProtocol.encodeMediumType(payload == null ? null : payload.getMediums());
        System.arraycopy(name, 0, packed, HEADER_LENGTH, name.length);
        return packed;
    }

    /**
     * The reading side: the header packed into data when it is a packed advertisement of the
     * service scanned for, else null. Its sender id is that service id.
     */
    public static MessageHeader unpack(byte[] data, String serviceId) {
        if (data == null || data.length < HEADER_LENGTH || data[0] != VERSION) {
            return null;
        }
        if (!Arrays.equals(serviceHash(serviceId), Arrays.copyOfRange(data, 1, 1 + HASH_LENGTH))) {
            return null;
        }
        int end = ENDPOINT_ID_OFFSET;
        while (end < ENDPOINT_ID_OFFSET + ENDPOINT_ID_LENGTH && data[end] != 0) {
            end++;
        }
        String endpointId = new String(data, ENDPOINT_ID_OFFSET, end - ENDPOINT_ID_OFFSET, StandardCharsets.UTF_8);
        String name = new String(data, HEADER_LENGTH, data.length - HEADER_LENGTH, StandardCharsets.UTF_8);
        MessagePayload payload = new MessagePayload(DiscoverProtocol.decodeMediumType(data[HEADER_LENGTH - 1]));
        return new MessageHeader((byte) 0, data[HEADER_LENGTH - 2], serviceId, endpointId, name, payload);
    }

    private static byte[] serviceHash(String serviceId) {
        byte[] hash = new byte[HASH_LENGTH];
        if (serviceId != null) {
            DiscoverProtocol.hashIntoBuffer(serviceId, hash, HASH_LENGTH);
        }
        return hash;
    }

    /** The UTF-8 form of text, dropping whole characters from its end until it fits room bytes. */
    private static byte[] fit(String text, int room) {
        if (text == null) {
            return new byte[0];
        }
        String fitted = text;
        byte[] bytes = fitted.getBytes(StandardCharsets.UTF_8);
        while (bytes.length > room) {
            fitted = fitted.substring(0, fitted.offsetByCodePoints(fitted.length(), -1));
            bytes = fitted.getBytes(StandardCharsets.UTF_8);
        }
        return bytes;
    }
}
