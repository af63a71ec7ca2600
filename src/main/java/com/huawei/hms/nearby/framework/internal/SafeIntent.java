package com.huawei.hms.nearby.framework.internal;

import android.content.Intent;

import com.huawei.hms.nearby.ApiLogger;

/**
 * Reads extras of an intent that came from another app. A null intent reads as one with no
 * extras, and an extra that cannot be read (a bad parcel, a wrong type) gives the default instead
 * of an exception.
 */
public class SafeIntent {
    private static final String TAG = "SafeIntent";

    private final Intent intent;

    public SafeIntent(Intent intent) {
        this.intent = intent;
    }

    public boolean getBooleanExtra(String name, boolean defaultValue) {
        if (intent == null) {
            return defaultValue;
        }
        try {
            return intent.getBooleanExtra(name, defaultValue);
        } catch (RuntimeException e) {
            ApiLogger.error(TAG, "getBooleanExtra exception: " + e.getMessage());
            return defaultValue;
        }
    }

    public String[] getStringArrayExtra(String name) {
        if (intent == null) {
            return null;
        }
        try {
            return intent.getStringArrayExtra(name);
        } catch (RuntimeException e) {
            ApiLogger.error(TAG, "getStringArrayExtra exception: " + e.getMessage());
            return null;
        }
    }
}
