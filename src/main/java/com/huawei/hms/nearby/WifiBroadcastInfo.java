/*
 * Holds the fields of a Wi-Fi discovery broadcast and converts them to and from fixed-width byte
 * records, with multi-byte numbers stored low byte first. convertFromByteArray parses a record of
 * at least 159 bytes holding ten fields. convertToByteArray writes a 135-byte record holding only
 * ability, serviceId, endpointName, port, subType and policy, so the inbound and outbound layouts
 * differ. Setters that validate return false on bad input and keep the old value; the rest always
 * return true. setServiceId stores a hash of the given id, not the id itself.
 */
package com.huawei.hms.nearby;

import com.huawei.secure.android.common.util.SafeString;

import java.nio.charset.StandardCharsets;

public class WifiBroadcastInfo {

    /**
     * sizeof version {@value headerOffset};
     */
    private static int headerOffset = 1;

    /**
     * sizeof businessType {@value businessTypeSize};
     */
    private static int businessTypeSize = 2;

    /**
     * sizeof ability {@value abilitySize};
     */
    private static int abilitySize = 1;

    /**
     * sizeof serviceId {@value serviceIdLength};
     */
    private static int serviceIdLength = 65;

    /**
     * sizeof endpointId {@value endpointIdLength};
     */
    private static int endpointIdLength = 5;

    /**
     * sizeof endpointName {@value endpointNameLength};
     */
    private static int endpointNameLength = 65;

    /**
     * sizeof extraInfo {@value extraInfoLength};
     */
    private static int extraInfoLength = 16;

    /**
     * sizeof port {@value portLength};
     */
    private static int portLength = 2;

    /**
     * sizeof subType {@value subTypeSize};
     */
    private static int subTypeSize = 1;

    /**
     * sizeof policy {@value policySize};
     */
    private static int policySize = 1;

    /**
     * sizeof WifiBroadcastInfo{@value totalLength}.
     */

    private static int totalLength = abilitySize + serviceIdLength + endpointNameLength + portLength + subTypeSize + policySize;

    /**
     * 版本号
     */
    private byte version;

    /**
     * Parsed from bytes 1 and 2, low byte first; no setter writes it and convertToByteArray does
     * not emit it.
     */
    private short businessType;

    private byte ability;

    /**
     * serviceId
     */
    private String serviceId;

    /**
     * At most 5 characters when set through setEndpointId; parsed from a 5-byte field but not
     * written by convertToByteArray.
     */
    private String endpointId;

    private byte extraFlag;
    /**
     * endpointName
     */
    private String endpointName;

    /**
     * Parsed from a 16-byte field and exposed only through getExtraInfo; it has no setter and is
     * not serialized.
     */
    private String extraInfo;

    /**
     * port
     */
    private int port;

    /**
     * subType
     */
    private byte subType;

    /**
     * policy
     */
    private byte policy;

    public boolean setAbility(byte ability) {
        this.ability = ability;
        return true;
    }

    public boolean setPort(int port) {
        this.port = port;
        return true;
    }

    public boolean setEndpointId(String endpointId) {
        if (endpointId == null) {
            return false;
        }
        // The limit counts UTF-16 chars, whereas setEndpointName counts UTF-8 bytes.
        if (endpointId.length() > endpointIdLength) {
            return false;
        }
        this.endpointId = endpointId;
        return true;
    }

    /**
     * Offsets in the inbound record: version 0, businessType 1-2, ability 3, serviceId 4-68,
     * endpointId 69-73, endpointName 74-138, extraInfo 139-154, port 155-156, subType 157 and
     * policy 158, which gives the 159-byte minimum. Bytes past 158 are ignored. On a null or short
     * array no field changes and false is returned.
     */
    public boolean convertFromByteArray(byte[] data) {
        int minLength = headerOffset + businessTypeSize + abilitySize + serviceIdLength + endpointIdLength
                + endpointNameLength + extraInfoLength + portLength + subTypeSize + policySize;
        if (data == null || data.length < minLength) {
            Logger.debug("WifiBroadcastingInfo", "convertFromByteArray failed");
            return false;
        }

        int index = 0;
        Logger.debug("WifiBroadcastingInfo", "convertFromByteArray data len is " + data.length);
        version = data[index];
        index += headerOffset;
        Logger.debug("WifiBroadcastingInfo", "mVersion: " + version);
        // The masks stop sign extension: bytes 0x34 then 0x12 give 0x1234, and a low byte of 0x90
        // adds 144 rather than -112.
        businessType = (short) ((data[index] & 0xff) | (data[index + 1] << 8 & 0xff00));
        index += businessTypeSize;
        Logger.debug("WifiBroadcastingInfo", "mBusinessType: " + businessType);
        ability = data[index];
        index += abilitySize;
        Logger.debug("WifiBroadcastingInfo", "mAbility: " + ability);
        byte[] serviceIdByteArray = new byte[serviceIdLength];
        System.arraycopy(data, index, serviceIdByteArray, 0, serviceIdLength);
        // Invalid UTF-8 sequences decode to replacement characters; they do not make the parse
        // fail.
        serviceId = new String(serviceIdByteArray, StandardCharsets.UTF_8);
        // Text fields are NUL-padded to full width. Only the text before the first NUL is kept; a
        // field filled to full width has none and is kept whole.
        serviceId = SafeString.substring(serviceId, 0, (serviceId + '\0').indexOf('\0'));
        index += serviceIdLength;
        Logger.debug("WifiBroadcastingInfo", "mServiceId: " + serviceId);
        byte[] endpointIdByteArray = new byte[endpointIdLength];
        System.arraycopy(data, index, endpointIdByteArray, 0, endpointIdLength);
        endpointId = new String(endpointIdByteArray, StandardCharsets.UTF_8);
        endpointId = SafeString.substring(endpointId, 0, (endpointId + '\0').indexOf('\0'));
        index += endpointIdLength;
        Logger.debug("WifiBroadcastingInfo", "mEndpointId: " + endpointId);
        byte[] epNameByteArray = new byte[endpointNameLength];
        System.arraycopy(data, index, epNameByteArray, 0, endpointNameLength);
        endpointName = new String(epNameByteArray, StandardCharsets.UTF_8);
        endpointName = SafeString.substring(endpointName, 0, (endpointName + '\0').indexOf('\0'));
        index += endpointNameLength;
        Logger.debug("WifiBroadcastingInfo", "mEndpointName: " + endpointName);
        byte[] extraInfoByteArray = new byte[extraInfoLength];
        System.arraycopy(data, index, extraInfoByteArray, 0, extraInfoLength);
        extraInfo = new String(extraInfoByteArray, StandardCharsets.UTF_8);
        extraInfo = SafeString.substring(extraInfo, 0, (extraInfo + '\0').indexOf('\0'));

        index += extraInfoLength;

        // Reset first because the two OR steps below build on it. For bytes 0x90 then 0x1F the
        // result is 0x1F90, which is 8080, and any value stays within 0 to 65535.
        port = 0;
        port |= 0xff & data[index];
        port |= 0xff00 & (data[index + 1] << 8);
        index += portLength;
        Logger.debug("WifiBroadcastingInfo", "mPort: " + port);
        subType = data[index];
        index += subTypeSize;
        // index is not advanced past policy because it is the last field read.
        policy = data[index];
        Logger.debug("WifiBroadcastingInfo", "mSubType: " + subType + ", mPolicy" + policy);
        return true;
    }

    /**
     * Writes totalLength = 1+65+65+2+1+1 = 135 bytes: ability at 0, serviceId at 1-65,
     * endpointName at 66-130, port at 131-132, subType at 133 and policy at 134. Unset string
     * fields, and the bytes after shorter strings, stay zero, which is the NUL padding the parser
     * trims.
     */
    public byte[] convertToByteArray() {
        byte[] targetData = new byte[totalLength];

        targetData[0] = ability;
        int index = abilitySize;
        if (serviceId != null) {
            byte[] serviceIdByteArray = serviceId.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(serviceIdByteArray, 0, targetData, index, serviceId.getBytes(StandardCharsets.UTF_8).length);
        }
        index += serviceIdLength;
        if (endpointName != null) {
            byte[] endpointNameByteArray = endpointName.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(endpointNameByteArray, 0, targetData, index, endpointName.getBytes(StandardCharsets.UTF_8).length);
        }
        index += endpointNameLength;
        // The port goes out low byte first, as the parser reads it: 8080 becomes 0x90 at 131 and
        // 0x1F at 132.
        targetData[index + 1] = (byte) (port >> 8 & 0xFF);
        targetData[index] = (byte) (port & 0xFF);
        index += portLength;
        targetData[index] = subType;

        targetData[index + 1] = policy;
        return targetData;
    }

    public short getBusinessType() {
        return businessType;
    }

    public boolean setExtraFlag(byte extraFlag) {
        this.extraFlag = extraFlag;
        return true;
    }

    public boolean setEndpointName(String endpointName) {
        if (endpointName == null) {
            return false;
        }
        // Its UTF-8 form must fit the 65-byte field that convertToByteArray writes.
        if (endpointName.getBytes(StandardCharsets.UTF_8).length > endpointNameLength) {
            return false;
        }
        this.endpointName = endpointName;
        return true;
    }

    public String getEndpointId() {
        return endpointId;
    }

    public boolean setPolicy(byte policy) {
        this.policy = policy;
        return true;
    }

    /**
     * Stores the text form of a 32-byte hash from DiscoverProtocol.hashIntoBuffer, so getServiceId
     * returns the hash text rather than the id given. WifiScanner.removeServiceId builds a key the
     * same way. Null input or a failed hash returns false and keeps the previous value.
     */
    public boolean setServiceId(String serviceId) {
        byte[] hashValue = new byte[32];
        if (serviceId == null) {
            return false;
        }
        if (!DiscoverProtocol.hashIntoBuffer(serviceId, hashValue, 32)) {
            Logger.debug("WifiBroadcastingInfo", "getPartialHash is null");
            return false;
        }
        this.serviceId = ByteUtil.bytesToString(hashValue);
        Logger.debug("WifiBroadcastingInfo", "serviceId is " + serviceId + ", mServiceId is " + this.serviceId);
        return true;
    }

    public String getEndpointName() {
        return endpointName;
    }

    public boolean setSubType(byte subType) {
        this.subType = subType;
        return true;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public boolean setVersion(byte version) {
        this.version = version;
        return true;
    }

    /**
     * This is the outbound record size, 135; the parser requires at least 159 bytes.
     */
    public int getLength() {
        return totalLength;
    }

    public byte getPolicy() {
        return policy;
    }

    public int getPort() {
        return port;
    }

    public String getServiceId() {
        return serviceId;
    }

    public byte getVersion() {
        return version;
    }
}
