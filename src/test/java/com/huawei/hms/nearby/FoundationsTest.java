/*
 * Checks small building blocks under Robolectric: Parcelable round trips of beacon and namespace
 * value types, the permission group check for uids installed in the shadow package manager, API
 * key and region lookup, and whether the shared scheduler keeps repeating a task after one of its
 * runs throws. The tests are independent; the only shared state is the API key in
 * NearbyApiContext, which apiKeyFromContextElseAssets resets to null.
 */
package com.huawei.hms.nearby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import com.huawei.hms.nearby.common.internal.PermissionCheck;
import com.huawei.hms.nearby.common.message.IBeaconInfo;
import com.huawei.hms.nearby.common.message.NamespaceType;
import com.huawei.hms.nearby.common.message.UidInstance;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FoundationsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes the value, rewinds to position 0 and reads it back with the type's creator; without
     * the rewind, reading would start past the written data. The parcel is recycled before
     * returning.
     */
    private static <T extends Parcelable> T viaParcel(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T back = creator.createFromParcel(parcel);
        parcel.recycle();
        return back;
    }

    @Test
    public void parcelablesRoundTrip() {
        IBeaconInfo beacon = new IBeaconInfo("uuid-1", (short) -2, null);
        assertEquals(beacon, viaParcel(beacon, IBeaconInfo.CREATOR));
        // A zero short and a null one must not compare equal, so equals tells an absent field from
        // zero.
        assertNotEquals(new IBeaconInfo("uuid-1", (short) 0, null), new IBeaconInfo("uuid-1", null, null));
        UidInstance uid = new UidInstance("ns", "inst");
        assertEquals(uid, viaParcel(uid, UidInstance.CREATOR));
        // Null fields, such as a missing instance or namespace, must survive the parcel.
        UidInstance noInstance = new UidInstance("ns", null);
        assertEquals(noInstance, viaParcel(noInstance, UidInstance.CREATOR));
        NamespaceType type = new NamespaceType(null, "t");
        assertEquals(type, viaParcel(type, NamespaceType.CREATOR));
    }

    /**
     * Installs a package whose listed permissions are all granted and maps the uid to its name, so
     * a uid-based check can find the package.
     */
    private void install(String pkg, int uid, String... granted) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.requestedPermissions = granted;
        info.requestedPermissionsFlags = new int[granted.length];
        java.util.Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(context.getPackageManager()).setNameForUid(uid, pkg);
    }

    @Test
    public void permissionGroups() {
        install("app.all", 10001, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        install("app.nobt", 10002, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE);
        install("app.nowifi", 10003, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // Group 1 passes with 0 only for the package holding all six permissions.
        assertEquals(0, PermissionCheck.checkPermissionForUid(context, 10001, 1));
        // the first missing one decides: BLUETOOTH before the location permissions
        assertEquals(8016, PermissionCheck.checkPermissionForUid(context, 10002, 1));
        // app.nowifi holds both Bluetooth permissions but no Wi-Fi or location ones, and gets
        // 8015.
        assertEquals(8015, PermissionCheck.checkPermissionForUid(context, 10003, 1));
        // Group 2 fails with 8063 even for the full set; group 0 gives -1 per uid but 0 from
        // checkPermissionGroup.
        assertEquals(8063, PermissionCheck.checkPermissionForUid(context, 10001, 2));
        assertEquals(-1, PermissionCheck.checkPermissionForUid(context, 10001, 0));
        assertEquals(0, PermissionCheck.checkPermissionGroup(context, 0));
    }

    @Test
    public void apiKeyFromContextElseAssets() {
        NearbyApiContext.getInstance().setApiKey(null);
        // With no key set in code, the value bundled with the app is returned.
        assertEquals("YOUR_API_KEY", StatusUtil.getApiKey(context));
        NearbyApiContext.getInstance().setApiKey("set-in-code");
        assertEquals("set-in-code", StatusUtil.getApiKey(context));
        NearbyApiContext.getInstance().setApiKey(null);
        // The key is reset first so later tests see no key set in code.
        assertEquals("UNKNOWN", StatusUtil.getRegion(context));
    }

    @Test
    public void scheduledTaskSurvivesItsThrow() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        CountDownLatch three = new CountDownLatch(3);
        // The first run throws, and the latch reaches zero only if runs continue; an uncaught
        // throw in a plain ScheduledExecutorService task would suppress every later run.
        ScheduledFuture<?> future = NearbyScheduledExecutor.scheduleRepeating(() -> {
            three.countDown();
            if (runs.incrementAndGet() == 1) {
                throw new IllegalStateException("first run fails");
            }
        }, 0, 10, TimeUnit.MILLISECONDS);
        assertTrue(three.await(5, TimeUnit.SECONDS));
        // cancel(false) stops further repeats without interrupting a run in progress.
        future.cancel(false);
        CountDownLatch once = new CountDownLatch(1);
        NearbyScheduledExecutor.scheduleOnce(() -> once.countDown(), 1, TimeUnit.MILLISECONDS);
        assertTrue(once.await(5, TimeUnit.SECONDS));
    }
}
