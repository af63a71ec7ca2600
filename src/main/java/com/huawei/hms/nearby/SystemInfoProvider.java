package com.huawei.hms.nearby;

import android.os.Build;

/**
 * The system's version texts for the analytics events.
 */
public final class SystemInfoProvider {
    private static final SystemInfoProvider INSTANCE = new SystemInfoProvider();

    private SystemInfoProvider() {
    }

    public static SystemInfoProvider getInstance() {
        return INSTANCE;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /** The build's display id. */
    public String getRomVersion() {
        return Build.DISPLAY;
    }
}
