package com.huawei.hms.nearby;

import android.util.SparseArray;

/**
 * The reason text of a status code, for logs and Status messages. The names are the meanings the
 * code that returns each code tells; any other code gives "UNKNOWN_STATUS_CODE".
 */
public final class StatusCode {
    private static final SparseArray<String> REASONS = new SparseArray<>();

    static {
        REASONS.put(0, "SUCCESS");
        REASONS.put(8009, "CONNECT_FAILED");
        REASONS.put(8011, "CONNECTION_LOST");
        REASONS.put(8014, "MISSING_PERMISSION_LOCATION");
        REASONS.put(8015, "MISSING_PERMISSION_ACCESS_WIFI_STATE");
        REASONS.put(8016, "MISSING_PERMISSION_BLUETOOTH");
        REASONS.put(8017, "MISSING_PERMISSION_BLUETOOTH_ADMIN");
        REASONS.put(8018, "MISSING_PERMISSION_CHANGE_WIFI_STATE");
        REASONS.put(8020, "BLUETOOTH_OFF");
        REASONS.put(8021, "BLUETOOTH_RESTRICTED");
        REASONS.put(8060, "WIFI_SHARE_NOT_SUPPORTED");
        REASONS.put(8061, "POLICY_FINDING_MODE_LIMITED");
        REASONS.put(8063, "MISSING_PERMISSION_STORAGE");
        REASONS.put(8064, "MISSING_PERMISSION_INTERNET");
        REASONS.put(8065, "CONNECTION_REJECTED");
    }

    private StatusCode() {
    }

    public static String getStatusCode(int code) {
        return REASONS.get(code, "UNKNOWN_STATUS_CODE");
    }
}
