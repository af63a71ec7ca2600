package com.huawei.hms.nearby.common.internal;

import android.text.TextUtils;

/**
 * Argument checks of the public calls: a failed check throws.
 */
public final class ParamChecker {
    private ParamChecker() {
    }

    /**
     * Throws IllegalArgumentException with the given message when str is null or empty.
     */
    public static void checkNotEmpty(String str, String message) {
        if (TextUtils.isEmpty(str)) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Throws NullPointerException when obj is null.
     */
    public static void checkNotNull(Object obj) {
        if (obj == null) {
            throw new NullPointerException("must not be null");
        }
    }
}
