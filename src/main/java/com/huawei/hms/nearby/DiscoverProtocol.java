/*
 * Encodes and decodes the small values used in nearby discovery: medium types as single bytes, MAC
 * addresses as colon-separated hex or 6-byte arrays, SHA-256 hash prefixes, and the device info
 * packet a peer reads over GATT. DeviceInfoPacket relies on parseMacAddress and formatMacAddress
 * to turn a MAC address and a name into bytes and back.
 */
package com.huawei.hms.nearby;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class DiscoverProtocol
{
    /**
     * Maps BLE to 1, WIFI to 16 and BOTH to 17, which equals 1 | 16. Null and any other value
     * become 0.
     */
    public static byte encodeMediumType(MediumType mediumType)
    {
        if(mediumType == null)
        {
            return 0;
        }
        else if(mediumType.equals(MediumType.BLE))
        {
            return 1;
        }
        else if(mediumType.equals(MediumType.WIFI))
        {
            return 16;
        }
        else if(mediumType.equals(MediumType.BOTH))
        {
            return 17;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Only 1 and 16 decode to a single medium. Every other byte, including 0 and 17, decodes to
     * BOTH.
     */
    public static MediumType decodeMediumType(byte mediumType)
    {
        if(mediumType == 1)
        {
            return MediumType.BLE;
        }
        else if(mediumType == 16)
        {
            return MediumType.WIFI;
        }
        else
        {
            return MediumType.BOTH;
        }
    }

    /**
     * Returns upper-case hex pairs joined by colons; for example, bytes
     * 0x0A,0x1B,0x2C,0x3D,0x4E,0x5F give "0A:1B:2C:3D:4E:5F". Any length other than 6 yields an
     * empty string.
     */
    public static String formatMacAddress(byte[] bytes)
    {
        if(bytes.length != 6)
        {
            return "";
        }

        StringBuilder sb = new StringBuilder(18);
        for(byte aByte : bytes)
        {
            if(sb.length() > 0)
            {
                sb.append(':');
            }
            sb.append(String.format(Locale.ROOT, "%02X", aByte));
        }
        return sb.toString();
    }

    /**
     * Copies the first length bytes of the SHA-256 digest of data, encoded as ISO8859-1, into
     * bufferToFill. length must be at most 32 and fit the buffer, or arraycopy throws. Returns
     * false, after logging, only when the digest or the charset is unavailable.
     */
    public static boolean hashIntoBuffer(String data, byte[] bufferToFill, int length)
    {
        String msg = null;
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            System.arraycopy(md.digest(data.getBytes("ISO8859-1")), 0, bufferToFill, 0, length);
            return true;
        }
        catch(NoSuchAlgorithmException e)
        {
            msg = e.getMessage();
        }
        catch(UnsupportedEncodingException e)
        {
            msg = e.getMessage();
        }
        Logger.error("NearbyDiscoverProtocol", msg);
        return false;
    }

    /**
     * Expects exactly six colon-separated parts, each parsed as hex; any other count, or a part
     * that is not hex, gives null. Values above 255 keep only their low byte, so "1FF" becomes
     * 0xFF.
     */
    public static byte[] parseMacAddress(String address)
    {
        byte[] macAddrBytes = new byte[6];
        String[] macStr = address.split(":");
        if(macStr.length != 6)
        {
            return null;
        }

        for(int i = 0; i < 6; i++)
        {
            try
            {
                macAddrBytes[i] = (byte) Integer.parseInt(macStr[i], 16);
            }
            catch(NumberFormatException e)
            {
                return null;
            }
        }
        return macAddrBytes;
    }

    /**
     * Wire layout is 6 MAC bytes followed by the UTF-8 device name, with no length field, so the
     * name fills the rest of the packet.
     */
    public static class DeviceInfoPacket
    {
        private String macAddress;

        private String deviceName;

        public DeviceInfoPacket(String macAddr, String name)
        {
            this.macAddress = macAddr;
            this.deviceName = name;
        }

        /**
         * Packets shorter than 6 bytes give null. A 10-byte packet yields a MAC address from bytes
         * 0 to 5 and a 4-byte name; a 6-byte packet yields an empty name.
         */
        public static DeviceInfoPacket fromBytes(byte[] packetBytes)
        {
            if(packetBytes.length < 6)
            {
                return null;
            }

            DeviceInfoPacket packet = new DeviceInfoPacket(null, null);
            byte[] macAddrBytes = new byte[6];
            System.arraycopy(packetBytes, 0, macAddrBytes, 0, 6);
            packet.macAddress = formatMacAddress(macAddrBytes);

            int nameLen = packetBytes.length - 6;
            byte[] nameBytes = new byte[nameLen];
            System.arraycopy(packetBytes, 6, nameBytes, 0, nameLen);
            try
            {
                packet.deviceName = new String(nameBytes, "UTF-8");
            }
            catch(UnsupportedEncodingException e)
            {
                Logger.error("NearbyDiscoverProtocol", e.getMessage());
            }
            return packet;
        }

        public String getMacAddress()
        {
            return macAddress;
        }

        public String getDeviceName()
        {
            return deviceName;
        }

        /**
         * Returns null when the MAC address does not parse. With the name capped, the packet is at
         * most 91 bytes, which GattServerCallback serves as four 20-byte chunks and one 11-byte
         * chunk.
         */
        public byte[] toBytes()
        {
            byte[] macBytes = DiscoverProtocol.parseMacAddress(macAddress);
            if(macBytes == null)
            {
                return macBytes;
            }

            int nameBytesLength = 0;
            try
            {
                nameBytesLength = deviceName.getBytes("UTF-8").length;
            }
            catch(UnsupportedEncodingException e)
            {
                Logger.error("NearbyDiscoverProtocol", e.getMessage());
            }

            // the device name is cut to at most 85 bytes
            if(nameBytesLength > 85)
            {
                nameBytesLength = 85;
            }

            byte[] packetBytes = new byte[nameBytesLength + 6];
            System.arraycopy(macBytes, 0, packetBytes, 0, 6);

            try
            {
                System.arraycopy(deviceName.getBytes("UTF-8"), 0, packetBytes, 6, nameBytesLength);
            }
            catch(UnsupportedEncodingException e)
            {
                Logger.error("NearbyDiscoverProtocol", e.getMessage());
            }
            return packetBytes;
        }
    }
}
