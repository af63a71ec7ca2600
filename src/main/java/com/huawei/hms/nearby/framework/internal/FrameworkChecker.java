package com.huawei.hms.nearby.framework.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.huawei.hms.nearby.ApiLogger;

/**
 * Tells whether the system runs the nearby service itself (the framework path): a service of a
 * system app answers the nearby service action. The SDK then binds to it instead of running the
 * engine in its own process.
 */
public final class FrameworkChecker {
    /** The action the system's nearby service answers. */
    public static final String ACTION_NEARBY_SERVICE =
            FrameworkChecker.class.getPackage().getName() + ".BIND_NEARBY_SERVICE";

    private static final String TAG = "FrameworkChecker";

    private FrameworkChecker() {
    }

    public static boolean isFrameworkSupported() {
        Context context = currentApplication();
        return context != null && getServiceIntent(context) != null;
    }

    /**
     * An explicit intent for the system's nearby service, null when no system app has one.
     */
    public static Intent getServiceIntent(Context context) {
        Intent intent = new Intent(ACTION_NEARBY_SERVICE);
        ResolveInfo resolveInfo = context.getPackageManager().resolveService(intent, PackageManager.MATCH_SYSTEM_ONLY);
        if (resolveInfo == null || resolveInfo.serviceInfo == null) {
            return null;
        }
        ServiceInfo serviceInfo = resolveInfo.serviceInfo;
        return intent.setClassName(serviceInfo.packageName, serviceInfo.name);
    }

    /** The process's application: the check runs before any context is handed to the SDK. */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            ApiLogger.warn(TAG, "can't get the current application: " + e.getMessage());
            return null;
        }
    }
}
