/*
 * Builds one analytics record as ordered string fields. Each setter stores through put, which
 * turns null into "" and returns the event for chaining, so a record is built in one expression.
 * applyDefaults then rebuilds the map in COLUMNS order with every column present. toMap hands out
 * a copy, and the static encrypt turns such a map into one whose caller-identifying values are
 * SHA-256 hex digests.
 */
package com.huawei.hms.nearby;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One analytics record: named fields set one by one and handed out as a map. Every record has
 * the same columns (applyDefaults fills the unset ones with ""), so the collector sees a fixed
 * layout.
 */
public class AnalyticsEvent {
    static final String KIT_VERSION = "kitVersion";
    static final String HMS_APP_ID = "hmsAppId";
    static final String DEVICE_MODEL = "deviceModel";
    static final String OS_VERSION = "osVersion";
    static final String ROM_VERSION = "romVersion";
    static final String APP_NAME = "appName";
    static final String PACKAGE_NAME = "packageName";
    static final String APP_ID = "appId";
    static final String API_NAME = "apiName";
    static final String RESULT = "result";
    static final String COST_TIME = "costTime";
    static final String START_TIME = "startTime";
    static final String CALLER_UID = "callerUid";
    static final String STATUS_TEXT = "statusText";
    static final String TRANSFER_RESULT = "transferResult";
    static final String DATA_TYPE = "dataType";
    static final String CONNECT_RESULT = "connectResult";
    static final String SCAN_TIME = "scanTime";
    static final String CHANNEL_TYPE = "channelType";
    static final String CONNECT_POLICY = "connectPolicy";
    static final String CONNECT_TIME = "connectTime";
    static final String DATA_SIZE = "dataSize";
    static final String TRANSFER_TIME = "transferTime";
    static final String LINK_STATUS = "linkStatus";
    static final String WIFI_LINK_TYPE = "wifiLinkType";
    static final String LINK_TIME = "linkTime";
    static final String MODULE_NAME = "moduleName";
    static final String ERROR_INFO = "errorInfo";

    /**
     * Lists all 28 keys; applyDefaults emits exactly these, so a new key must be added here too,
     * or applyDefaults drops its value.
     */
    private static final List<String> COLUMNS = Arrays.asList(KIT_VERSION, HMS_APP_ID, DEVICE_MODEL, OS_VERSION,
            ROM_VERSION, APP_NAME, PACKAGE_NAME, APP_ID, API_NAME, RESULT, COST_TIME, START_TIME, CALLER_UID,
            STATUS_TEXT, TRANSFER_RESULT, DATA_TYPE, CONNECT_RESULT, SCAN_TIME, CHANNEL_TYPE, CONNECT_POLICY,
            CONNECT_TIME, DATA_SIZE, TRANSFER_TIME, LINK_STATUS, WIFI_LINK_TYPE, LINK_TIME, MODULE_NAME, ERROR_INFO);

    /** Fields naming the caller; the encrypted copy carries their digests instead. */
    private static final List<String> IDENTIFYING = Arrays.asList(APP_NAME, PACKAGE_NAME, APP_ID, CALLER_UID);

    /**
     * Insertion-ordered: before applyDefaults the order is the order of first setting, and setting
     * a key again replaces its value in place.
     */
    private final LinkedHashMap<String, String> fields = new LinkedHashMap<>();

    private AnalyticsEvent put(String key, String value) {
        // Null becomes "", so after applyDefaults a field set to null cannot be told from one
        // never set.
        fields.put(key, value == null ? "" : value);
        return this;
    }

    public AnalyticsEvent setKitVersion(String kitVersion) {
        return put(KIT_VERSION, kitVersion);
    }

    public AnalyticsEvent setHmsAppId(String hmsAppId) {
        return put(HMS_APP_ID, hmsAppId);
    }

    /** Gives every column not set yet the empty value, in the fixed column order. */
    public AnalyticsEvent applyDefaults() {
        // Rebuilds rather than filling in place so the result follows COLUMNS order, not setting
        // order. For example, setResultCode(0) then setKitVersion("k") puts kitVersion first and
        // result tenth.
        LinkedHashMap<String, String> ordered = new LinkedHashMap<>();
        for (String column : COLUMNS) {
            String value = fields.get(column);
            ordered.put(column, value == null ? "" : value);
        }
        // Clearing and refilling keeps the same map object, and a second applyDefaults call leaves
        // the map unchanged.
        fields.clear();
        fields.putAll(ordered);
        return this;
    }

    public AnalyticsEvent setDeviceModel(String deviceModel) {
        return put(DEVICE_MODEL, deviceModel);
    }

    public AnalyticsEvent setSystemInfo(String osVersion, String romVersion) {
        return put(OS_VERSION, osVersion).put(ROM_VERSION, romVersion);
    }

    public AnalyticsEvent setAppName(String appName) {
        return put(APP_NAME, appName);
    }

    public AnalyticsEvent setPackageName(String packageName) {
        return put(PACKAGE_NAME, packageName);
    }

    public AnalyticsEvent setAppId(String appId) {
        return put(APP_ID, appId);
    }

    /**
     * The event name is stored in the apiName column.
     */
    public AnalyticsEvent setEventName(String eventName) {
        return put(API_NAME, eventName);
    }

    public AnalyticsEvent setResultCode(int resultCode) {
        // Numbers are stored as decimal text, so -1 becomes "-1".
        return put(RESULT, Integer.toString(resultCode));
    }

    public AnalyticsEvent setCostTime(long costTime) {
        return put(COST_TIME, Long.toString(costTime));
    }

    public AnalyticsEvent setStartTime(long startTime) {
        return put(START_TIME, Long.toString(startTime));
    }

    public AnalyticsEvent setCallerUid(String callerUid) {
        return put(CALLER_UID, callerUid);
    }

    public AnalyticsEvent setStatusText(String statusText) {
        return put(STATUS_TEXT, statusText);
    }

    public AnalyticsEvent setTransferResult(String transferResult) {
        return put(TRANSFER_RESULT, transferResult);
    }

    public AnalyticsEvent setDataType(String dataType) {
        return put(DATA_TYPE, dataType);
    }

    public AnalyticsEvent setConnectResult(String connectResult) {
        return put(CONNECT_RESULT, connectResult);
    }

    public AnalyticsEvent setScanTime(String scanTime) {
        return put(SCAN_TIME, scanTime);
    }

    public AnalyticsEvent setChannelType(String channelType) {
        return put(CHANNEL_TYPE, channelType);
    }

    public AnalyticsEvent setConnectInfo(String connectPolicy, String connectTime) {
        return put(CONNECT_POLICY, connectPolicy).put(CONNECT_TIME, connectTime);
    }

    /**
     * Also sets channelType, overwriting any value from setChannelType.
     */
    public AnalyticsEvent setTransferInfo(String dataSize, String channelType, String transferTime) {
        return put(DATA_SIZE, dataSize).put(CHANNEL_TYPE, channelType).put(TRANSFER_TIME, transferTime);
    }

    public AnalyticsEvent setWifiLinkInfo(int linkStatus, String wifiLinkType, long linkTime) {
        return put(LINK_STATUS, Integer.toString(linkStatus)).put(WIFI_LINK_TYPE, wifiLinkType)
                .put(LINK_TIME, Long.toString(linkTime));
    }

    public AnalyticsEvent setCrashInfo(String moduleName, String errorInfo) {
        return put(MODULE_NAME, moduleName).put(ERROR_INFO, errorInfo);
    }

    public LinkedHashMap<String, String> toMap() {
        // A copy, so later setters do not change a map already handed out.
        return new LinkedHashMap<>(fields);
    }

    /**
     * A copy in which the fields naming the caller are replaced by the hex SHA-256 of their text;
     * empty fields stay empty.
     */
    public static LinkedHashMap<String, String> encrypt(LinkedHashMap<String, String> events) {
        LinkedHashMap<String, String> encrypted = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : events.entrySet()) {
            String value = entry.getValue();
            // Only the four identifying keys with non-empty text are hashed; null passes through
            // as null, "" stays "", and other keys are copied unchanged.
            if (IDENTIFYING.contains(entry.getKey()) && value != null && !value.isEmpty()) {
                value = sha256(value);
            }
            encrypted.put(entry.getKey(), value);
        }
        return encrypted;
    }

    private static String sha256(String text) {
        try {
            // The UTF-8 bytes are digested, giving 32 bytes and so a 64-character lowercase hex
            // string.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps the leading zero, so byte 0x0a gives "0a" and every digest has the
                // same length. A negative Byte is printed as its unsigned value, so (byte) -1
                // gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256; the checked exception is rethrown
            // unchecked rather than returning an unhashed value.
            throw new IllegalStateException("SHA-256 missing", e);
        }
    }
}
