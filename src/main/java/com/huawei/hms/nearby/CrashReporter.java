package com.huawei.hms.nearby;

/**
 * Reports a thread of the engine that died, with its stack trace, as a crash event.
 */
public final class CrashReporter {
    private CrashReporter() {
    }

    public static void report(String moduleName, String errorInfo) {
        AnalyticsReporter.reportCrashInfo("nearby.crashInfo", moduleName, errorInfo);
    }
}
