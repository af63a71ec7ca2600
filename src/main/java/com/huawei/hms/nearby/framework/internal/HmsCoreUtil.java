package com.huawei.hms.nearby.framework.internal;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hms.nearby.NearbyConfig;

/**
 * Tells whether this app is the hosting service app: the package name the process context says it
 * has, against the package the setting NearbyConfig.HOST_PACKAGE_SETTING names.
 */
public final class HmsCoreUtil {
    private HmsCoreUtil() {
    }

    public static boolean isHmsCore() {
        Context context = KitContextProvider.getContext();
        String hostPackage = NearbyConfig.getHostPackage();
        return context != null && !TextUtils.isEmpty(hostPackage) && hostPackage.equals(context.getPackageName());
    }
}
