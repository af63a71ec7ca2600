/*
 * Drives the SDK as a caller would: it takes each engine from Nearby, puts a message and registers
 * a get for its type, then has one phone broadcast while the other scans for it. phones() runs
 * before the test, building both phones' contexts and clearing the client singleton so no client
 * from an earlier test is reused. The scan's outcome reaches the test thread through a latch, and
 * the example prints each status and result rather than asserting them.
 */
package com.huawei.hms.nearby;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.huawei.hms.nearby.discovery.BroadcastOption;
import com.huawei.hms.nearby.discovery.ConnectInfo;
import com.huawei.hms.nearby.discovery.ConnectListener;
import com.huawei.hms.nearby.discovery.ConnectResult;
import com.huawei.hms.nearby.discovery.ScanEndpointInfo;
import com.huawei.hms.nearby.discovery.ScanListener;
import com.huawei.hms.nearby.discovery.ScanOption;
import com.huawei.hms.nearby.message.Message;
import com.huawei.hms.nearby.message.MessageEngine;
import com.huawei.hms.nearby.message.MessagePicker;
import com.huawei.hms.nearby.message.PutOption;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The README's example of a caller's code (example()), run under Robolectric, which phones() sets
 * up as two phones: two apps with the SDK's permissions granted, Bluetooth on. The SDK keeps one
 * client a process, so the second phone's client is made as its own process would make it.
 * Run: mvn -q -B -o test -Dtest=ReadmeExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {
    private Context phoneA;

    private Context phoneB;

    @Test
    public void example() throws Exception {
        // The engines
        MessageEngine messageEngine = Nearby.getMessageEngine(phoneA);
        System.out.println("Nearby " + Nearby.getVersion() + ": " + Nearby.getDiscoveryEngine(phoneA) + ", "
            + Nearby.getTransferEngine(phoneA) + ", " + Nearby.getWifiShareEngine(phoneA));

        // Put a message; another message engine gets it
        messageEngine.put(new Message("hello".getBytes(), "greeting"), new PutOption(60, null));
        // The get goes through a second getMessageEngine call on the same context; the picker
        // names only the "greeting" type and, given no kinds, takes app messages only.
        Nearby.getMessageEngine(phoneA).get(message -> System.out.println("got message: "
            + new String(message.getContent())), new MessagePicker(Collections.singletonList("greeting")));
        // Robolectric runs queued main-looper tasks only when told to; idle runs every task due
        // now, so whatever put and get posted to the main thread happens here, before the scan
        // starts.
        shadowOf(Looper.getMainLooper()).idle();

        // Phone A broadcasts as Alice; phone B scans and finds her
        NearbyWifiShareClient alice = NearbyWifiShareClient.getInstance(phoneA);
        // The status is printed, not checked, and every connection callback is empty because the
        // example stops at discovery.
        System.out.println("broadcast: " + alice.startAdvertising("Alice", "demo.service", new ConnectListener() {
            @Override
            public void onEstablish(String endpointId, ConnectInfo connectInfo) {
            }

            @Override
            public void onResult(String endpointId, ConnectResult connectResult) {
            }

            @Override
            public void onDisconnected(String endpointId) {
            }
        }, new BroadcastOption()));
        // One count: the first onFound counts it down, whatever thread delivers it, and the await
        // below waits on it.
        CountDownLatch found = new CountDownLatch(1);
        // Built through the private constructor, because getInstance keeps a single client in its
        // static field and would hand back alice's.
        NearbyWifiShareClient bob = secondClient(phoneB);
        System.out.println("scan: " + bob.startScan("demo.service", new ScanListener() {
            @Override
            public void onFound(String endpointId, ScanEndpointInfo info) {
                System.out.println("found " + info.getName() + " as " + endpointId);
                found.countDown();
            }

            @Override
            public void onLost(String endpointId) {
            }
        }, new ScanOption()));
        // await returns false on timeout rather than throwing, so a scan that finds nothing prints
        // false and the test still passes.
        System.out.println("found in time: " + found.await(5, TimeUnit.SECONDS));
        bob.stopScan();
        alice.stopAdvertising();
    }

    @Before
    public void phones() {
        // Both phones share the one default adapter, so turning it on once serves both.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        phoneA = app("demo.alice", 11001);
        phoneB = app("demo.bob", 11002);
        // Clears the field getInstance fills, so alice's getInstance builds a client for phoneA
        // instead of returning one left from an earlier test in the same JVM.
        ReflectionHelpers.setStaticField(NearbyWifiShareClient.class, "instance", null);
    }

    /**
     * Installs pkg under uid with all six permissions marked granted, and returns a context that
     * reports pkg as its package.
     */
    private static Context app(String pkg, int uid) {
        String[] granted = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.requestedPermissions = granted;
        info.requestedPermissionsFlags = new int[granted.length];
        // requestedPermissionsFlags is read index by index against requestedPermissions, so it
        // needs the same length.
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        Context base = RuntimeEnvironment.getApplication();
        shadowOf(base.getPackageManager()).installPackage(info);
        return new ContextWrapper(base) {
            @Override
            public String getPackageName() {
                return pkg;
            }

            @Override
            public Context getApplicationContext() {
                // Returning itself keeps pkg as the package name for code that goes through the
                // application context, instead of the base application's.
                return this;
            }
        };
    }

    /**
     * getDeclaredConstructor finds the constructor whatever its access, and setAccessible lets the
     * test call it.
     */
    private static NearbyWifiShareClient secondClient(Context context) throws Exception {
        java.lang.reflect.Constructor<NearbyWifiShareClient> constructor =
            NearbyWifiShareClient.class.getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);
        return constructor.newInstance(context);
    }
}
