package com.huawei.hms.nearby;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Text helpers that need no Android runtime.
 */
public final class TextUtils2 {
    private TextUtils2() {
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * The throwable with its stack, as printStackTrace writes it.
     */
    public static String stackTraceToString(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        PrintWriter printer = new PrintWriter(writer);
        throwable.printStackTrace(printer);
        printer.flush();
        return writer.toString();
    }

    public static String getStackTrace(Throwable throwable) {
        return stackTraceToString(throwable);
    }
}
