/*
 * Drives NearbyEngineService under Robolectric to check three things: how registering a client
 * ties a per-uid auth info to the client's binder death, how release counts down the shared
 * engine, and which calls emit analytics events. Calling uids are faked with
 * ShadowBinder.setCallingUid. Binders are Token proxies that record the death recipient, so a test
 * can fire binderDied itself. Events are read back from the analytics instance tagged nearby.
 * Engine references and auth infos live in process-wide singletons, so setUp resets them before
 * every test.
 */
package com.huawei.hms.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Process;
import android.os.UserManager;

import com.huawei.hianalytics.process.HiAnalyticsInstance;
import com.huawei.hms.nearby.common.AppAuthInfo;
import com.huawei.hms.nearby.discovery.ConnectCallback;
import com.huawei.hms.nearby.discovery.ConnectInfo;
import com.huawei.hms.nearby.discovery.ConnectResult;
import com.huawei.hms.nearby.transfer.Data;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The engine service's clients, auth info, release and analytics. */
@RunWith(RobolectricTestRunner.class)
public class EngineServiceTest {
    /**
     * Calling uids for simulated clients; setUp clears their auth infos, so each test starts with
     * none stored for them.
     */
    private static final int UID_A = 20001;
    private static final int UID_B = 20002;
    private static final int UID_C = 20003;

    private Application app;
    /**
     * The application's own uid, which the tests expect as callerUid and as the pause, release and
     * scan-timer key when no other calling uid is set.
     */
    private int appUid;

    /** A client's binder token whose death the test sets off; a dead one refuses linkToDeath. */
    private static final class Token {
        /**
         * Set by linkToDeath and cleared by unlinkToDeath, so a test can fire the death callback
         * and also see whether the service unlinked.
         */
        IBinder.DeathRecipient recipient;
        final IBinder binder;

        Token(boolean dead) {
            // A dynamic proxy fakes IBinder without a real Binder; every call is routed to invoke
            // along with this token's dead flag.
            binder = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(),
                    new Class<?>[] {IBinder.class}, (proxy, method, args) -> invoke(dead, proxy, method, args));
        }

        /**
         * Implements the few IBinder methods the service relies on and gives neutral answers for
         * the rest, so the proxy behaves like a binder that never dies unless the test calls the
         * recipient.
         */
        private Object invoke(boolean dead, Object proxy, Method method, Object[] args) throws Exception {
            switch (method.getName()) {
                // A dead token throws DeadObjectException, as a binder whose process is gone
                // would, and stores no recipient.
                case "linkToDeath":
                    if (dead) {
                        throw new DeadObjectException();
                    }
                    recipient = (IBinder.DeathRecipient) args[0];
                    return null;
                case "unlinkToDeath":
                    // Reports true only when the recipient passed is the one that was linked, and
                    // clears the field either way.
                    boolean linked = recipient == args[0];
                    recipient = null;
                    return linked;
                // Identity hash and reference equality let proxies serve as map keys; without
                // these cases the default branch would return null for an int result, and unboxing
                // would throw.
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    // Methods returning boolean get false and all others get null, for example
                    // pingBinder answers false.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        appUid = app.getApplicationInfo().uid;
        // Engine references and auth infos are process-wide: start from an idle engine and none.
        while (!EngineManager.getInstance().isIdle()) {
            ResourceManager.getInstance().release();
        }
        // Includes the app's own uid, under which the host auth passed to the constructor is kept.
        for (int uid : new int[] {appUid, UID_A, UID_B, UID_C}) {
            AppAuthManager.getInstance().removeAuthInfo(uid);
        }
    }

    /**
     * Minimal auth info; the tests check only the package name, and the app id just follows from
     * it.
     */
    private static AppAuthInfo auth(String packageName) {
        AppAuthInfo info = new AppAuthInfo();
        info.setPackageName(packageName);
        info.setAppId("app-" + packageName);
        return info;
    }

    /**
     * Reads through AppAuthInfoManager, while setUp and the death test write through
     * AppAuthManager; the assertions depend on both seeing the same per-uid entries.
     */
    private static AppAuthInfo authOf(int uid) {
        return AppAuthInfoManager.getInstance().getAuthInfo(uid);
    }

    /** The analytics events not yet reported whose api name is the given one. */
    private static List<Map<String, String>> events(String apiName) {
        List<Map<String, String>> found = new ArrayList<>();
        HiAnalyticsInstance analytics = HiAnalyticsInstance.getInstanceByTag("nearby");
        // A null instance is treated as no events at all.
        if (analytics != null) {
            // The buffer is shared across tests, so callers compare counts taken before and after
            // a call instead of absolute sizes.
            for (HiAnalyticsInstance.Event event : analytics.getEvents(1)) {
                if (apiName.equals(event.params.get("apiName"))) {
                    found.add(event.params);
                }
            }
        }
        return found;
    }

    /** Exactly these permissions are granted to the app. */
    private void grant(String... permissions) {
        // Edits the app's own package info in place, so each call replaces the previous permission
        // set instead of adding to it.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.requestedPermissions = permissions;
        // The flags array must match the permissions array in length; every entry is marked
        // granted.
        info.requestedPermissionsFlags = new int[permissions.length];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
    }

    @Test
    public void deathOfOneClientRemovesOnlyItsAuthInfoOnce() {
        NearbyEngineService service = new NearbyEngineService(app, auth("com.example.host"));
        Token tokenA = new Token(false);
        Token tokenB = new Token(false);
        // The calling uid is read when a client registers, so it is switched before each
        // registerClient to give A and B separate auth infos.
        ShadowBinder.setCallingUid(UID_A);
        service.registerClient(tokenA.binder, auth("com.example.a"));
        ShadowBinder.setCallingUid(UID_B);
        service.registerClient(tokenB.binder, auth("com.example.b"));
        IBinder.DeathRecipient recipientA = tokenA.recipient;
        assertNotNull(recipientA);
        assertEquals("com.example.a", authOf(UID_A).getPackageName());

        // Firing A's recipient by hand simulates A's process dying: only UID_A's info goes, A's
        // token is unlinked, and B stays linked.
        recipientA.binderDied();
        assertNull(authOf(UID_A));
        assertEquals("com.example.b", authOf(UID_B).getPackageName());
        assertNull(tokenA.recipient);
        assertNotNull(tokenB.recipient);

        // A second death callback of the same client is ignored.
        AppAuthManager.getInstance().putAuthInfo(UID_A, auth("com.example.a2"));
        recipientA.binderDied();
        assertEquals("com.example.a2", authOf(UID_A).getPackageName());
    }

    @Test
    public void unregisterUnlinksAndADeadTokenIsNeverRecorded() {
        NearbyEngineService service = new NearbyEngineService(app, auth("com.example.host"));
        Token live = new Token(false);
        ShadowBinder.setCallingUid(UID_A);
        service.registerClient(live.binder, auth("com.example.a"));
        // Unregistering must unlink the very recipient that was registered, or the token would
        // keep it.
        service.unregisterClient(live.binder);
        assertNull(live.recipient);
        // Unregistering leaves the uid's auth info in place.
        assertEquals("com.example.a", authOf(UID_A).getPackageName());

        ShadowBinder.setCallingUid(UID_C);
        // linkToDeath throws for this token, so registration must store no auth info for UID_C.
        service.registerClient(new Token(true).binder, auth("com.example.c"));
        assertNull(authOf(UID_C));
    }

    @Test
    public void engineResultIsReportedWithItsCodeOnlyForARegisteredCaller() throws Exception {
        // Bluetooth is on so that requestConnect gets past the early checks, which the scan test
        // shows are not reported.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        NearbyEngineService service = new NearbyEngineService(app, auth("com.example.host"));
        ConnectCallback callback = new ConnectCallback() {
            @Override
            public void onEstablish(String endpointId, ConnectInfo connectInfo) {
            }

            @Override
            public void onResult(String endpointId, ConnectResult connectResult) {
            }

            @Override
            public void onDisconnected(String endpointId) {
            }
        };
        // Baseline for the shared event buffer.
        int before = events("nearby.discovery.requestConnect").size();
        int code = service.requestConnect("client", "no-such-endpoint", callback);

        List<Map<String, String>> reported = events("nearby.discovery.requestConnect");
        // One call adds two events: the second-to-last carries the caller as a digest, and the
        // last carries it in plain form with the returned code as result.
        assertEquals(before + 2, reported.size());
        Map<String, String> plain = reported.get(reported.size() - 1);
        assertEquals(Integer.toString(code), plain.get("result"));
        assertEquals("com.example.host", plain.get("packageName"));
        assertEquals(Integer.toString(appUid), plain.get("callerUid"));
        // The encrypted copy carries a digest of the caller instead of its name.
        String hidden = reported.get(reported.size() - 2).get("packageName");
        assertEquals(64, hidden.length());
        assertFalse(hidden.contains("example"));

        // UID_C never registered, so the same call must leave the count at before + 2.
        ShadowBinder.setCallingUid(UID_C);
        service.requestConnect("client", "no-such-endpoint", callback);
        assertEquals(before + 2, events("nearby.discovery.requestConnect").size());
    }

    @Test
    public void startScanRefusalsComeBeforeTheEngineAndAreNotReported() throws Exception {
        NearbyEngineService service = new NearbyEngineService(app, auth("com.example.host"));
        int before = events("nearby.discovery.startScan").size();
        // With only the two Bluetooth permissions, startScan returns 8015 before the adapter is
        // consulted.
        grant(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        assertEquals(8015, service.startScan("client", null, null));
        grant(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // With all six permissions, a disabled adapter gives 8020; with the adapter enabled, a
        // user restriction on Bluetooth then gives 8021.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(8020, service.startScan("client", null, null));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        UserManager userManager = (UserManager) app.getSystemService(Context.USER_SERVICE);
        shadowOf(userManager).setUserRestriction(Process.myUserHandle(), UserManager.DISALLOW_BLUETOOTH, true);
        assertEquals(8021, service.startScan("client", null, null));
        // None of the three refusals emitted an event or left a scan cost time for appUid, which
        // reads back as -1.
        assertEquals(before, events("nearby.discovery.startScan").size());
        assertEquals(-1L, ReportTimeRecorder.getScanCostTime(appUid, "nearby.discovery.startScanInfo"));
    }

    @Test
    public void streamWithoutInputIsRefusedAndNotTracked() throws Exception {
        NearbyEngineService service = new NearbyEngineService(app, auth("com.example.host"));
        // The stream wraps a null descriptor, so it has no input; the data id is the key the
        // recorder is queried with afterwards.
        Data data = Data.fromStream(Data.Stream.fromParcelFileDescriptor(null), 7077L);
        int before = events("nearby.transfer.sendData").size();
        assertEquals(-1, service.sendData(Collections.singletonList("peer"), data));
        // The recorder holds no uid for this id, so the refused send was never tracked.
        assertEquals(-1, ReportTimeRecorder.getUidByDataId(7077L));
        assertEquals(before, events("nearby.transfer.sendData").size());
    }

    @Test
    public void pauseAndResumeReachTheEngine() {
        NearbyEngineService service = new NearbyEngineService(app, auth("com.example.host"));
        // Pause and resume are tracked per calling uid, here appUid, on the shared core.
        EngineCore core = EngineManager.getInstance().getEngineCore();
        service.pauseClient();
        assertTrue(core.isPaused(appUid));
        service.resumeClient();
        assertFalse(core.isPaused(appUid));
    }

    @Test
    public void releaseAfterTheLastClientDestroysTheEngine() {
        // Each construction takes one engine reference; both services share the same core.
        NearbyEngineService first = new NearbyEngineService(app, auth("com.example.host"));
        NearbyEngineService second = new NearbyEngineService(app, auth("com.example.host"));
        EngineCore core = EngineManager.getInstance().getEngineCore();
        assertNotNull(core);

        // The first release keeps the engine and its core but already removes the app uid's auth
        // info.
        first.release();
        assertFalse(EngineManager.getInstance().isIdle());
        assertSame(core, EngineManager.getInstance().getEngineCore());
        assertNull(authOf(appUid));

        second.release();
        assertTrue(EngineManager.getInstance().isIdle());
        assertNull(EngineManager.getInstance().getEngineCore());

        // A service created after the engine went idle gets a new core, so the destroyed one is
        // not reused.
        new NearbyEngineService(app, auth("com.example.host"));
        assertNotSame(core, EngineManager.getInstance().getEngineCore());
    }
}
