// Stand-in for the secure-utilities String helper: substrings that never throw on bad bounds.
package com.huawei.secure.android.common.util;

/**
 * String.substring without exceptions: a null string or bounds outside 0 <= begin <= end <= length
 * give "".
 */
public final class SafeString {
    private SafeString() {
    }

    public static String substring(String str, int beginIndex) {
        return str == null ? "" : substring(str, beginIndex, str.length());
    }

    public static String substring(String str, int beginIndex, int endIndex) {
        if (str == null || beginIndex < 0 || endIndex > str.length() || beginIndex > endIndex) {
            return "";
        }
        return str.substring(beginIndex, endIndex);
    }
}
