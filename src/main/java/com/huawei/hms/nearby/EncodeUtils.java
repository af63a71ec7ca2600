package com.huawei.hms.nearby;

import android.util.Base64;

/**
 * Turns bytes into text and back, for bodies carried as strings. Mode 1 is Base64 without line
 * breaks; decode(encode(b, 1), 1) gives b back.
 */
public final class EncodeUtils {
    private EncodeUtils() {
    }

    public static String encode(byte[] data, byte mode) {
        checkMode(mode);
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Text that is not valid in the mode gives an empty array.
     */
    public static byte[] decode(String str, byte mode) {
        checkMode(mode);
        try {
            return Base64.decode(str, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            Logger.w("EncodeUtils", "decode fail, " + e.getMessage());
            return new byte[0];
        }
    }

    private static void checkMode(byte mode) {
        if (mode != 1) {
            throw new IllegalArgumentException("unknown encode mode " + mode);
        }
    }
}
