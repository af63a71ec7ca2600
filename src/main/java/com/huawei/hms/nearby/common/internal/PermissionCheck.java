/*
 * Maps a numeric permission group to a fixed list of Android permissions and checks them for the
 * calling app or for the package of a uid. Both public entry points resolve a package name and
 * hand it to checkPermissionForPackage. That method walks the group's list in order and stops at
 * the first permission not granted, returning its status code from getStatusCode. A result of 0
 * means every permission in the group is granted, while -1 covers an unknown group or a failed
 * package lookup.
 */
package com.huawei.hms.nearby.common.internal;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.BLUETOOTH;
import static android.Manifest.permission.BLUETOOTH_ADMIN;
import static android.Manifest.permission.CHANGE_WIFI_STATE;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.huawei.hms.nearby.ApiLogger;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Check the permission group.
 */
public final class PermissionCheck {

    /**
     * Group 1 holds the Bluetooth, Wi-Fi state and location permissions. Their order decides which
     * status code comes back when several are missing.
     */
    private static final List<String> corePermissions = Arrays.asList(
            BLUETOOTH,
            BLUETOOTH_ADMIN,
            ACCESS_WIFI_STATE,
            CHANGE_WIFI_STATE,
            ACCESS_COARSE_LOCATION,
            ACCESS_FINE_LOCATION);

    private static final List<String> storagePermissions = Collections.singletonList(READ_EXTERNAL_STORAGE);

    private static final List<String> bluetoothLocationPermissions = Arrays.asList(
            BLUETOOTH,
            BLUETOOTH_ADMIN,
            ACCESS_COARSE_LOCATION,
            ACCESS_FINE_LOCATION);

    /**
     * Group 5 lists the same four permissions, in the same order, as group 3.
     */
    private static final List<String> bluetoothLocationExtraPermissions = Arrays.asList(
            BLUETOOTH,
            BLUETOOTH_ADMIN,
            ACCESS_COARSE_LOCATION,
            ACCESS_FINE_LOCATION);

    private static final List<String> internetPermissions = Collections.singletonList(Manifest.permission.INTERNET);

    /**
     * Returned for any unmapped group number, which checkPermissionForPackage turns into -1.
     */
    private static final List<String> emptyPermissions = Collections.emptyList();

    /**
     * Check permission group.
     * @param context Application context
     * @param permissionGroup permission group
     * @return 0 is success, other is failure
     */
    public static int checkPermissionGroup(Context context, int permissionGroup) {
        // Group 0 succeeds without asking the package manager at all.
        if (permissionGroup == 0) {
            return 0;
        }
        PackageManager manager = context.getPackageManager();
        try {
            // Looks up the caller's own package and passes on the name from PackageInfo. A lookup
            // failure is logged and returned as -1.
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
            return checkPermissionForPackage(context, packageInfo.packageName, permissionGroup);
        } catch (PackageManager.NameNotFoundException e) {
            ApiLogger.error("PermissionCheck", e.getMessage());
            return -1;
        }
    }

    public static int checkPermissionForUid(Context context, int uid, int permissionGroup) {
        // The uid is resolved to a package name through the package manager and checked with the
        // same group rules as checkPermissionGroup.
        String packageName = context.getPackageManager().getNameForUid(uid);
        return checkPermissionForPackage(context, packageName, permissionGroup);
    }

    /**
     * Check application permission group.
     * @param context Application context
     * @param packageName package name
     * @param permissionGroup permission group
     * @return 0 is success, other is failure
     */
    private static int checkPermissionForPackage(Context context, String packageName, int permissionGroup) {
        List<String> permissions = getPermissionGroup(permissionGroup);
        // An empty list means the group number is not one of 1 to 5, so it counts as a failure
        // rather than a vacuous success.
        if (permissions.isEmpty()) {
            return -1;
        }

        PackageManager packageManager = context.getPackageManager();
        // Example: for group 1 with BLUETOOTH granted but BLUETOOTH_ADMIN denied, the loop skips
        // the first, logs the second and returns 8017 without checking the rest.
        for (String permission : permissions) {
            if (packageManager.checkPermission(permission, packageName)
                    == PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            int statusCode = getStatusCode(permission);
            ApiLogger.error("PermissionCheck",
                "package: " + packageName + " Permission:" + permission + " check failure, statusCode:" + statusCode);
            return statusCode;
        }

        return 0;
    }

    /**
     * Obtain the exception code of the insufficient permission.
     * @param permission permission
     * @return error code
     */
    public static int getStatusCode(String permission) {
        int statusCode;
        // A switch on a String needs a non-null argument. The three location permissions share
        // 8014 and both storage permissions share 8063, so a code names a kind of permission
        // rather than a single one. Anything else maps to -1.
        switch (permission) {
            case BLUETOOTH:
                statusCode = 8016;
                break;
            case BLUETOOTH_ADMIN:
                statusCode = 8017;
                break;
            case ACCESS_WIFI_STATE:
                statusCode = 8015;
                break;
            case CHANGE_WIFI_STATE:
                statusCode = 8018;
                break;
            case ACCESS_FINE_LOCATION:
            case ACCESS_COARSE_LOCATION:
            case ACCESS_BACKGROUND_LOCATION:
                statusCode = 8014;
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case READ_EXTERNAL_STORAGE:
                statusCode = 8063;
                break;
            case Manifest.permission.INTERNET:
                statusCode = 8064;
                break;
            default:
                statusCode = -1;
        }
        return statusCode;
    }

    private static List<String> getPermissionGroup(int group) {
        // Each group number returns one of the static lists above directly, so callers share the
        // same list instances.
        switch (group) {
            case 1:
                return corePermissions;
            case 3:
                return bluetoothLocationPermissions;
            case 5:
                return bluetoothLocationExtraPermissions;
            case 4:
                return internetPermissions;
            case 2:
                return storagePermissions;
            default:
                return emptyPermissions;
        }
    }
}
