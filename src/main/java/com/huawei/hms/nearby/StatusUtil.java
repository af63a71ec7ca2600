/*
 * Static helpers that read app identity, configuration and Bluetooth state for the nearby client
 * from the Context, PackageManager, NearbyApiContext and the agconnect services config. Failed
 * package lookups fall back to fixed defaults, while the API key and package name must pass
 * ParamChecker.checkNotEmpty.
 */
package com.huawei.hms.nearby;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.nearby.common.internal.ParamChecker;

public final class StatusUtil {
    /**
     * Get apkey from api context. If null, get from agc.
     *
     * @param context host client context.
     * @return apikey
     */
    public static String getApiKey(Context context) {
        String apiKey = NearbyApiContext.getInstance().getApiKey();
        // A null or empty key in NearbyApiContext falls back to the "client/api_key" entry of the
        // agconnect config.
        if (TextUtils.isEmpty(apiKey)) {
            ApiLogger.info("StatusUtil", "can't get api key from api context, try agc.");
            apiKey = getAgcValue(context, "client/api_key");
        }
        return apiKey;
    }

    private static String getAgcValue(Context context, String key) {
        String value = AGConnectServicesConfig.fromContext(context).getString(key);
        ParamChecker.checkNotEmpty(value, "can't get value from agc, please check project has agconnect-services.json.");
        return value;
    }

    /**
     * Returns the current bluetooth enabled status.
     * If the device does not support bluetooth, return false as well.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no default adapter, which counts as disabled.
        if (btAdapter == null) {
            return false;
        }

        return btAdapter.isEnabled();
    }

    public static int getMinApiLevel(Context context) {
        // 1 is kept only when the package lookup fails; a missing meta-data key makes
        // Bundle.getInt return 0.
        int minNearbyLevel = 1;
        try {
            ApplicationInfo appInfo = context.getPackageManager().
                    getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            minNearbyLevel = appInfo.metaData.getInt("com.huawei.hms.min_api_level:nearby:nearby");
        } catch (PackageManager.NameNotFoundException e) {
            ApiLogger.info("StatusUtil", "Not Found PkgName, use default value.");
        }

        return minNearbyLevel;
    }

    public static String getPackageName(Context context) {
        String packageName = context.getPackageName();
        ParamChecker.checkNotEmpty(packageName, "can't get package name.");
        return packageName;
    }

    public static String getVersionName(Context context) {
        String packageName = getPackageName(context);
        // Stays empty if the package is not found.
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            ApiLogger.info("StatusUtil", "packageName: " + packageName + ", version: " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            ApiLogger.info("StatusUtil", "Package name not found");
        }
        return versionName;
    }

    public static String getRegion(Context context) {
        String region = AGConnectServicesConfig.fromContext(context).getString("region");
        if (TextUtils.isEmpty(region)) {
            // A missing or empty region becomes "UNKNOWN".
            region = "UNKNOWN";
        }
        return region;
    }

    public static int getUid(Context context) {
        // -1 is returned for a null context or an unknown package.
        int uid = -1;
        try {
            if (context == null) {
                return uid;
            }
            uid = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            ApiLogger.warn("StatusUtil", "can't get package name");
        }
        return uid;
    }
}
