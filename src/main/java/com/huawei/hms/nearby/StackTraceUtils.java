package com.huawei.hms.nearby;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stack trace text that needs no Android runtime.
 */
public final class StackTraceUtils {
    private StackTraceUtils() {
    }

    /**
     * The throwable with its stack, as printStackTrace writes it.
     */
    public static String getStackTrace(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        PrintWriter printer = new PrintWriter(writer);
        throwable.printStackTrace(printer);
        printer.flush();
        return writer.toString();
    }
}
