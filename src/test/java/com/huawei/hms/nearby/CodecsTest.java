/*
 * Robolectric tests of the engine's byte codecs. They cover TLV framing and the connection, socket
 * and SSL commands built on it, the file start packet, the Wi-Fi broadcast record, MAC,
 * device-info and medium encoding, and string compression. Each codec is round-tripped through its
 * own pack and parse. Bad input must come back as null or false without an exception. wire() sends
 * a TLV through the same pack-then-parse path a peer would use.
 */
package com.huawei.hms.nearby;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecsTest {
    /** pack() fills data, the frame goes through Tlv.pack/parse as on the wire. */
    private static Tlv wire(Tlv tlv) {
        // pack() fills the frame's data from the subclass's fields and returns false when it
        // can't. Tlv.pack then writes the frame into a buffer of exactly packedLength, and parse
        // reads it back with a pool of 4 buffers.
        assertTrue(tlv.pack());
        byte[] buf = new byte[tlv.packedLength()];
        assertTrue(Tlv.pack(tlv, buf, false));
        return Tlv.parse(buf, buf.length, new BufferPool(4));
    }

    @Test
    public void tlvFramingRules() {
        // A 300-byte value frames into exactly 304 bytes, so each frame adds 4 bytes.
        Tlv tlv = new Tlv((byte) 7, (byte) 1, new byte[300]);
        byte[] buf = new byte[304];
        assertTrue(Tlv.pack(tlv, buf, true));
        Tlv back = Tlv.parse(buf, 304, null);
        assertEquals(7, back.getType());
        assertTrue(back.hasFlag());
        assertEquals(300, back.getData().length);
        assertNull(Tlv.parse(buf, 303, null)); // a byte short of the stated length
        buf[0] = (byte) 0x80;
        // Setting the top bit of the first byte makes the type negative.
        assertNull(Tlv.parse(buf, 304, null)); // negative type
        byte[] small = new byte[10];
        assertFalse(Tlv.pack(tlv, small, false));
        // A buffer too small for the frame makes pack fail without writing anything.
        assertArrayEquals(new byte[10], small);
        // A 65536-byte value is refused even with 70000 bytes of room.
        assertFalse(Tlv.pack(new Tlv((byte) 1, (byte) 0, new byte[65536]), new byte[70000], false));
        assertFalse(new Tlv((byte) 1, (byte) 0, null).pack());
    }

    @Test
    public void createConnectionHandshake() {
        EndpointInfo info = new EndpointInfo("ab", "svc", MediumType.WIFI, "E", (byte) 3, (byte) 0);
        CreateConnectionTlv tlv = new CreateConnectionTlv(info);
        assertTrue(tlv.pack());
        // Packing this endpoint info gives 28 bytes of data, the size the next checks cut down
        // from.
        assertEquals(28, tlv.getData().length);
        CreateConnectionTlv back = CreateConnectionTlv.parseCommand(wire(tlv));
        EndpointInfo got = back.getEndpointInfo();
        assertEquals(1, back.getCommand());
        assertEquals("ab", got.getConnectionName());
        assertEquals("svc", got.getServiceId());
        assertEquals("E", got.getEndpointId());
        assertEquals(MediumType.WIFI, got.getMediumType());
        assertEquals(3, got.getCapability());
        // The short form carries just a command (3) and a value (9).
        CreateConnectionTlv reject = CreateConnectionTlv.parseCommand(wire(new CreateConnectionTlv((byte) 3, (byte) 9)));
        assertEquals(3, reject.getCommand());
        assertEquals(9, reject.getValue());
        // capability field (type 5) left out, or sent empty: refused, no exception
        byte[] noCap = Arrays.copyOf(tlv.getData(), 24);
        // Cut to 24 bytes, the capability field is gone, and the parse is refused.
        assertNull(CreateConnectionTlv.parseCommand(new Tlv((byte) 2, (byte) 0, noCap)));
        byte[] emptyCap = Arrays.copyOf(tlv.getData(), 27);
        emptyCap[25] = 0; // length 0
        assertNull(CreateConnectionTlv.parseCommand(new Tlv((byte) 2, (byte) 0, emptyCap)));
        // Fragments too short to hold fields are refused the same way.
        assertNull(CreateConnectionTlv.parseCommand(new Tlv((byte) 2, (byte) 0, new byte[] {6, 1})));
        assertNull(CreateConnectionTlv.parseCommand(new Tlv((byte) 2, (byte) 0, new byte[] {2})));
    }

    @Test
    public void createSocketAndSsl() {
        CreateSocketTlv tlv = new CreateSocketTlv((byte) 2, (byte) 1, Arrays.asList(
            new CreateSocketTlv.SocketPair((byte) 1, "data", 8080),
            new CreateSocketTlv.SocketPair((byte) 2, "ctrl", 80)), (byte) 5);
        assertTrue(tlv.pack());
        // Two pairs plus the tail pack to 42 bytes.
        assertEquals(42, tlv.getData().length);
        CreateSocketTlv back = CreateSocketTlv.parseCommand(wire(tlv));
        assertEquals(2, back.getPairs().size());
        assertEquals("TYPE: 1:data:8080", back.getPairs().get(0).toString());
        assertEquals("TYPE: 2:ctrl:80", back.getPairs().get(1).toString());
        assertEquals(5, back.getTail());
        CreateSocketTlv full = new CreateSocketTlv((byte) 2, (byte) 0, Arrays.asList(
            new CreateSocketTlv.SocketPair((byte) 1, "sixteen-bytes-ok", 9)), (byte) 0);
        assertEquals("TYPE: 1:sixteen-bytes-ok:9", CreateSocketTlv.parseCommand(wire(full)).getPairs().get(0).toString());
        assertEquals(4, CreateSocketTlv.parseCommand(wire(new CreateSocketTlv((byte) 1, (byte) 1, (byte) 4))).getExtra());
        // Command 3 with no pairs refuses to pack.
        assertFalse(new CreateSocketTlv((byte) 3, (byte) 0).pack());

        CreateSslTlv ssl = CreateSslTlv.parseCommand(wire(new CreateSslTlv((byte) 3, (byte) 2, "127.0.0.1:9")));
        assertEquals("127.0.0.1:9", ssl.getText());
        assertEquals(2, ssl.getValue());
        assertEquals(7, CreateSslTlv.parseCommand(wire(new CreateSslTlv((byte) 1, (byte) 7))).getFlags());
        assertFalse(new CreateSslTlv((byte) 2, (byte) 0).pack());
        // A two-byte fragment is refused by the SSL parser too.
        assertNull(CreateSslTlv.parseCommand(new Tlv((byte) 3, (byte) 0, new byte[] {3, 1})));
    }

    @Test
    public void fileStartPacket() {
        byte[] start = FileData.assembleStartPacket("photo.jpg", 123456L);
        // The expected length is spelled out in parts, with 9 being the byte length of
        // "photo.jpg".
        assertEquals(1 + 4 + 9 + 1 + 8, start.length);
        FileData data = FileData.parseStartPacket(start, 77L);
        assertEquals(123456, data.getFileSize());
        // The receiver names the file by the id it was given (77), not by the sender's file name.
        assertTrue(data.getFileName().endsWith("/Nearby/77"));
        // The length must match exactly; one extra byte is refused.
        assertNull(FileData.parseStartPacket(Arrays.copyOf(start, start.length + 1), 77L));
        assertNull(FileData.parseStartPacket(Arrays.copyOf(start, start.length - 1), 77L)); // size cut short
        assertNull(FileData.parseStartPacket(new byte[] {1, 0}, 77L));
        start[4] = 0; // name length 0
        assertNull(FileData.parseStartPacket(start, 77L));
        // 3 << 30 = 3221225472 is beyond int range, so the size has to survive as a long.
        assertEquals(3L << 30, FileData.parseStartPacket(FileData.assembleStartPacket("big.iso", 3L << 30), 78L).getFileSize());
    }

    @Test
    public void wifiBroadcastInfo() throws Exception {
        WifiBroadcastInfo info = new WifiBroadcastInfo();
        assertTrue(info.setServiceId("svc"));
        // The service id is sent as the upper-case hex of the SHA-256 of its ISO-8859-1 bytes,
        // which this recomputes.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("svc".getBytes(StandardCharsets.ISO_8859_1));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02X", b));
        }
        assertEquals(hex.toString(), info.getServiceId());
        // An endpoint id is refused here; the sent form has no field for it.
        assertFalse(info.setEndpointId("123456"));
        info.setEndpointName("phone");
        info.setPort(8080);
        info.setPolicy(DiscoverProtocol.encodeMediumType(MediumType.BOTH));
        byte[] out = info.convertToByteArray();
        // The sent form is 135 bytes. Its name field is 65 bytes starting at offset 66 (see the
        // final check), so the last 4 bytes start at 131.
        assertEquals(135, out.length);

        // the received form: version, businessType, then the sent fields with endpointId/extraInfo
        byte[] in = new byte[159];
        // Bytes 1–2 stay 0. The sent form's first 66 bytes go at 3, "ab12" at 69, the 65-byte name
        // block at 74, and the last 4 bytes at 155, filling all 159.
        in[0] = 1;
        System.arraycopy(out, 0, in, 3, 66);
        System.arraycopy("ab12".getBytes(StandardCharsets.UTF_8), 0, in, 69, 4);
        System.arraycopy(out, 66, in, 74, 65);
        System.arraycopy(out, 131, in, 155, 4);
        WifiBroadcastInfo got = new WifiBroadcastInfo();
        assertTrue(got.convertFromByteArray(in));
        assertEquals(hex.toString(), got.getServiceId());
        assertEquals("ab12", got.getEndpointId());
        assertEquals("phone", got.getEndpointName());
        assertEquals(8080, got.getPort());
        assertEquals(MediumType.BOTH, DiscoverProtocol.decodeMediumType(got.getPolicy()));
        // The 135-byte sent form is refused as a received record.
        assertFalse(got.convertFromByteArray(out));
        // 65 chars, 130 bytes in UTF-8: refused, as it can't fit the 65-byte field
        assertFalse(info.setEndpointName(String.join("", java.util.Collections.nCopies(65, "ä"))));
        // The refused name left the earlier "phone" in place.
        assertEquals("phone", new String(info.convertToByteArray(), 66, 5, StandardCharsets.UTF_8));
    }

    @Test
    public void discoverProtocol() {
        byte[] mac = DiscoverProtocol.parseMacAddress("0A:1B:2C:3D:4E:AB");
        // 0xAB shows as -85 in a signed byte.
        assertArrayEquals(new byte[] {10, 27, 44, 61, 78, -85}, mac);
        assertEquals("0A:1B:2C:3D:4E:AB", DiscoverProtocol.formatMacAddress(mac));
        // Five groups, or a group that isn't hex, give null.
        assertNull(DiscoverProtocol.parseMacAddress("0A:1B:2C:3D:4E"));
        assertNull(DiscoverProtocol.parseMacAddress("0A:1B:2C:3D:4E:ZZ"));
        DiscoverProtocol.DeviceInfoPacket p = DiscoverProtocol.DeviceInfoPacket.fromBytes(
            new DiscoverProtocol.DeviceInfoPacket("0A:1B:2C:3D:4E:AB", "Büro").toBytes());
        assertEquals("0A:1B:2C:3D:4E:AB", p.getMacAddress());
        assertEquals("Büro", p.getDeviceName());
        // Five bytes is too short to hold a packet.
        assertNull(DiscoverProtocol.DeviceInfoPacket.fromBytes(new byte[5]));
        assertEquals(16, DiscoverProtocol.encodeMediumType(MediumType.WIFI));
        assertEquals(MediumType.BOTH, DiscoverProtocol.decodeMediumType((byte) 0));
    }

    @Test
    public void compression() {
        // Mixes ASCII, an em dash, ü and CJK characters so that multi-byte UTF-8 is covered.
        String text = "hello nearby, hello nearby — ü 你好";
        String packed = CompressionUtils.compress(text);
        assertEquals(text, CompressionUtils.decompress(packed));
        assertNull(CompressionUtils.compress(""));
        assertNull(CompressionUtils.decompress("not base64 !"));
        // The first 8 characters of the packed text are a cut-off stream and must give null, not
        // partial text.
        assertNull(CompressionUtils.decompress(packed.substring(0, 8))); // truncated stream
    }
}
