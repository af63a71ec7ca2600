/*
 * Masks numeric ids for logs by turning every character of their decimal text but the last two
 * into asterisks.
 */
package com.huawei.hms.nearby;

/**
 * Masks ids for the log: only the last two digits stay readable.
 */
public final class MessageFormatter {
    private MessageFormatter() {
    }

    private static String mask(String id) {
        // One or two characters stay unmasked; 1234567 becomes *****67, and -123 becomes **23.
        if (id.length() <= 2) {
            return id;
        }
        StringBuilder sb = new StringBuilder(id.length());
        for (int i = 0; i < id.length() - 2; i++) {
            sb.append('*');
        }
        return sb.append(id.substring(id.length() - 2)).toString();
    }

    public static String maskSessionId(int sessionId) {
        return mask(String.valueOf(sessionId));
    }

    public static String maskTransId(long transId) {
        return mask(String.valueOf(transId));
    }

    public static String maskLongId(long id) {
        return mask(String.valueOf(id));
    }
}
