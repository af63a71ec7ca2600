/*
 * Tests the SDK client on Robolectric's shadows: two standalone clients that discover, connect and
 * send bytes; a client that works through a bound system nearby service; a bind that times out and
 * is retried; activity pause and resume stopping and restarting BLE scans; and two activity
 * proxies that launch a pending intent and hand the result to a registered listener. Each client
 * is built through the private constructor so it acts as its own process. Listeners record events
 * as strings in Heard, which lets tests poll counts with await and compare exact text.
 */
package com.huawei.hms.nearby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.RemoteException;

import com.huawei.hms.nearby.common.AppAuthInfo;
import com.huawei.hms.nearby.common.internal.PermissionActivityProxy;
import com.huawei.hms.nearby.common.internal.PermissionListener;
import com.huawei.hms.nearby.common.internal.WifiShareAlertActivityProxy;
import com.huawei.hms.nearby.discovery.BroadcastOption;
import com.huawei.hms.nearby.discovery.ConnectInfo;
import com.huawei.hms.nearby.discovery.ConnectListener;
import com.huawei.hms.nearby.discovery.ConnectResult;
import com.huawei.hms.nearby.discovery.ScanEndpointInfo;
import com.huawei.hms.nearby.discovery.ScanListener;
import com.huawei.hms.nearby.discovery.ScanOption;
import com.huawei.hms.nearby.framework.internal.FrameworkChecker;
import com.huawei.hms.nearby.transfer.Data;
import com.huawei.hms.nearby.transfer.DataListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SdkClientTest {
    private static final String[] GROUP_1 = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
        Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private final Context app = RuntimeEnvironment.getApplication();

    private final ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());

    /** Heard: "F|id|name|service", "E|id|name", "R|id|code", "D|id", "U|id|status". */
    private static final class Heard implements ScanListener, ConnectListener, DataListener {
        /**
         * Callbacks may add events from other threads while the test thread polls the size in
         * await and reads entries, so the list has to be safe for that.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        /**
         * volatile so the polling thread sees the data onReceived stores.
         */
        volatile Data received;

        @Override
        public void onFound(String id, ScanEndpointInfo info) {
            events.add("F|" + id + "|" + info.getName() + "|" + info.getServiceId());
        }

        @Override
        public void onLost(String id) {
        }
        @Override
        public void onEstablish(String id, ConnectInfo info) {
            events.add("E|" + id + "|" + info.getEndpointName());
        }

        @Override
        public void onResult(String id, ConnectResult result) {
            events.add("R|" + id + "|" + result.getStatusCode());
        }

        @Override
        public void onDisconnected(String id) {
            events.add("D|" + id);
        }

        @Override
        public void onReceived(String id, Data data) {
            received = data;
        }

        @Override
        public void onTransferUpdate(String id, long dataId, int status, long total, long done) {
            // Progress updates (status 3) are dropped, so the list holds only a transfer's final
            // status and the event counts the tests wait for stay fixed.
            if (status != 3) {
                events.add("U|" + id + "|" + status);
            }
        }

        /**
         * The endpoint id is the second field once the event is split on the pipe, escaped because
         * split takes a regex; "F|abc|Alice|svc.sdk" gives "abc".
         */
        String id(int event) {
            return events.get(event).split("\\|")[1];
        }
    }

    @Before
    public void bluetoothOn() {
        // Runs before each test; the shared default adapter must be on for the scans and
        // broadcasts below.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Another app's (or device's) context, granted group 1. */
    private Context appContext(String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.uid = uid;
        info.requestedPermissions = GROUP_1;
        info.requestedPermissionsFlags = new int[GROUP_1.length];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(app.getPackageManager()).installPackage(info);
        // Only the package name changes; getApplicationContext is not overridden, so it still
        // gives the base application.
        return new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return pkg;
            }
        };
    }

    /** The client is one per process (see getInstance): each here is a fresh process's. */
    private static NearbyWifiShareClient newClient(Context context) throws Exception {
        java.lang.reflect.Constructor<NearbyWifiShareClient> constructor =
            NearbyWifiShareClient.class.getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);
        return constructor.newInstance(context);
    }

    /** The system's nearby service. */
    private ComponentName installFrameworkService() {
        // FLAG_SYSTEM marks the service's app as a system app, and the intent filter makes it
        // answer FrameworkChecker's action; with both in place the client built afterwards picks
        // FrameworkDelegate, as the framework test asserts.
        ComponentName component = new ComponentName("system.nearby", "system.nearby.NearbyService");
        ServiceInfo service = new ServiceInfo();
        service.packageName = component.getPackageName();
        service.name = component.getClassName();
        service.applicationInfo = new ApplicationInfo();
        service.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).addOrUpdateService(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component,
            new IntentFilter(FrameworkChecker.ACTION_NEARBY_SERVICE));
        return component;
    }

    /**
     * Polls every 10 ms up to 500 times, about five seconds, then asserts once more so a condition
     * never met fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void standaloneClientsDiscoverConnectAndSendThroughTheEngine() throws Exception {
        // Distinct packages and uids make the two clients separate apps.
        NearbyWifiShareClient a = newClient(appContext("app.sdk.alice", 10711));
        NearbyWifiShareClient b = newClient(appContext("app.sdk.bob", 10712));
        // No framework service is installed in this test, and the client takes the standalone
        // delegate.
        assertTrue(a.getDelegate() instanceof StandaloneDelegate);
        Heard heardA = new Heard();
        Heard heardB = new Heard();
        try {
            assertEquals(0, a.startAdvertising("Alice", "svc.sdk", heardA, new BroadcastOption()));
            assertEquals(0, b.startScan("svc.sdk", heardB, new ScanOption()));
            await(() -> heardB.events.size() == 1);
            // The id under which b knows Alice, taken from b's found event.
            String idA = heardB.id(0);
            assertEquals("F|" + idA + "|Alice|svc.sdk", heardB.events.get(0));
            // Both sides hear onEstablish: b with Alice's name under idA, a with Bob's name under
            // the id it knows b by.
            assertEquals(0, b.requestConnect("Bob", idA, heardB));
            await(() -> heardA.events.size() == 1 && heardB.events.size() == 2);
            assertEquals("E|" + idA + "|Alice", heardB.events.get(1));
            String idB = heardA.id(0);
            assertEquals("E|" + idB + "|Bob", heardA.events.get(0));
            // Each side's Heard becomes the DataListener of that connection; the result event
            // comes only once both have accepted.
            assertEquals(0, a.acceptConnection(idB, heardA));
            assertEquals(0, b.acceptConnection(idA, heardB));
            // a also hears its result event, which is why its count reaches two.
            await(() -> heardA.events.size() == 2 && heardB.events.size() == 3);
            assertEquals("R|" + idA + "|0", heardB.events.get(2));
            // fromBytes without an id gives the data a new one.
            assertEquals(0, b.sendPayload(Arrays.asList(idA), Data.fromBytes(new byte[] {1, 2, 3})));
            // The receiver gets the bytes through onReceived, and the sender hears status 1
            // (success) for the transfer.
            await(() -> heardA.received != null && heardB.events.size() == 4);
            assertArrayEquals(new byte[] {1, 2, 3}, heardA.received.asBytes());
            assertEquals("U|" + idA + "|1", heardB.events.get(3));
            // Disconnecting on b's side reaches a as onDisconnected with b's id.
            b.disconnect(idA);
            await(() -> heardA.events.contains("D|" + idB));
        } finally {
            // In finally, so a failed assertion still stops advertising and scanning before the
            // next test runs.
            a.stopAll();
            b.stopAll();
        }
    }

    @Test
    public void frameworkClientScansThroughTheBoundService() throws Exception {
        ComponentName component = installFrameworkService();
        // The host runs on a context of its own app; binding the framework's service intent
        // delivers it as the service to the component installed above.
        NearbyEngineService host = new NearbyEngineService(appContext("app.sdk.fw", 10713), new AppAuthInfo());
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(FrameworkChecker.getServiceIntent(app),
            component, host);
        NearbyWifiShareClient client = newClient(app);
        assertTrue(client.getDelegate() instanceof FrameworkDelegate);
        try {
            // Before the bind has connected, the call throws RemoteException instead of blocking
            // the main thread; idle then delivers the bind's connection on the main looper.
            client.stopScan();
            fail("not connected yet, and the main thread can't wait");
        } catch (RemoteException expected) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the other device, standalone
        StandaloneDelegate peer = new StandaloneDelegate(appContext("app.sdk.carol", 10714), new AppAuthInfo());
        Heard heard = new Heard();
        try {
            assertEquals(0, peer.startAdvertising("Carol", "svc.fw", heard, new BroadcastOption()));
            assertEquals(0, client.startScan("svc.fw", heard, new ScanOption()));
            await(() -> heard.events.size() == 1);
            assertEquals("F|" + heard.id(0) + "|Carol|svc.fw", heard.events.get(0));
        } finally {
            client.stopScan();
            peer.stopAll();
        }
    }

    @Test
    public void bindThatNeverConnectsIsUndoneAndRetried() {
        installFrameworkService();
        NearbyApiClient apiClient = new FrameworkDelegate(app).apiClient;
        List<Object> bound = Arrays.asList(apiClient.serviceConnection);
        // connect issues a bind and returns true; the only bound connection is the client's own.
        assertTrue(apiClient.connect());
        assertEquals(bound, shadowApp.getBoundServiceConnections());
        // the system never answers (its main looper is not run)
        ShadowSystemClock.advanceBy(Duration.ofMillis(NearbyApiClient.BIND_TIMEOUT_MS));
        // Runs the client handler's due tasks, among them the timeout posted at connect, which
        // unbinds because no connection ever arrived.
        shadowOf(apiClient.handler.getLooper()).idle();
        assertEquals(bound, shadowApp.getUnboundServiceConnections());
        assertTrue(shadowApp.getBoundServiceConnections().isEmpty());
        // After the unbind, a second connect binds again.
        assertTrue(apiClient.connect());
        assertEquals(bound, shadowApp.getBoundServiceConnections());
    }

    /**
     * The scan callbacks held by the shadow BLE scanner; an empty set means no BLE scan is
     * running.
     */
    private static java.util.Set<android.bluetooth.le.ScanCallback> bleScans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    /** A paused app's scan stops and keeps its request; resume starts it again. */
    @Test
    public void activityLifecycleReachesTheEngine() throws Exception {
        // The activity runs in the test app's own package, so that package is granted the group
        // here.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.requestedPermissions = GROUP_1;
        info.requestedPermissionsFlags = new int[GROUP_1.length];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        NearbyWifiShareClient b = newClient(controller.get());
        // The engine core is the shared one from EngineManager; pause state is kept per uid.
        EngineCore core = EngineManager.getInstance().getEngineCore();
        int uid = StatusUtil.getUid(app);
        // Pausing the activity marks its app's uid as paused in the core.
        controller.pause();
        assertTrue(core.isPaused(uid));
        controller.resume();
        assertFalse(core.isPaused(uid));
        // With no scan requested, resume starts none.
        assertTrue(bleScans().isEmpty());

        Heard heard = new Heard();
        NearbyWifiShareClient a = newClient(appContext("app.sdk.dana", 10715));
        try {
            assertEquals(0, b.startScan("svc.pause", heard, new ScanOption()));
            assertEquals(1, bleScans().size());
            controller.pause();
            assertTrue(bleScans().isEmpty());
            // Dana advertises while b is paused; the 200 ms sleep gives a running scan time to
            // find her, and nothing is heard.
            assertEquals(0, a.startAdvertising("Dana", "svc.pause", new Heard(), new BroadcastOption()));
            Thread.sleep(200);
            assertTrue(heard.events.isEmpty());
            // Resume starts the kept scan request again, which then finds Dana.
            controller.resume();
            assertEquals(1, bleScans().size());
            await(() -> heard.events.size() == 1);
            assertTrue(heard.events.get(0).endsWith("|Dana|svc.pause"));
        } finally {
            a.stopAll();
            b.stopAll();
        }
        // Destroying the activity leaves the uid unpaused even though its last step was a pause.
        controller.pause().stop().destroy();
        assertFalse(core.isPaused(uid));
    }

    /**
     * The proxy finds its listener by activity_proxy_id and launches pending_intent;
     * FLAG_IMMUTABLE is required for PendingIntent on newer Android releases.
     */
    private Intent proxyIntent(Class<?> proxy, String id) {
        PendingIntent pending = PendingIntent.getActivity(app, 0, new Intent("ASK"),
            PendingIntent.FLAG_IMMUTABLE);
        return new Intent(app, proxy).putExtra("activity_proxy_id", id).putExtra("pending_intent", pending);
    }

    @Test
    public void permissionProxyLaunchesAndHandsTheResultOnce() {
        List<String> results = new ArrayList<>();
        PermissionListener heard = (granted, denied, status) -> results.add(granted + " " + denied + " " + status);
        PermissionActivityProxy.registerListener("p1", heard);
        Intent intent = proxyIntent(PermissionActivityProxy.class, "p1");
        PermissionActivityProxy proxy = Robolectric.buildActivity(PermissionActivityProxy.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(proxy);
        // On setup the proxy starts the pending intent's sender for a result.
        assertEquals(((PendingIntent) intent.getParcelableExtra("pending_intent")).getIntentSender(),
            shadow.getLastIntentSenderRequest().intentSender);
        // another request code: ignored, still open
        shadow.callOnActivityResult(7, Activity.RESULT_OK, null);
        assertFalse(proxy.isFinishing());
        Intent data = new Intent().putExtra("granted_permissions", new String[] {"a"})
            .putExtra("denied_permissions", new String[] {"b"});
        shadow.callOnActivityResult(0, Activity.RESULT_OK, data);
        // The same result a second time reaches no listener: each registered listener is handed
        // one result.
        shadow.callOnActivityResult(0, Activity.RESULT_OK, data);
        // Granted list, denied list, then status 0 for RESULT_OK with data.
        assertEquals(Arrays.asList("[a] [b] 0"), results);
        assertTrue(proxy.isFinishing());

        // no data: empty lists, -1
        PermissionActivityProxy.registerListener("p2", heard);
        // Result code 0 is RESULT_CANCELED, given here with no data.
        shadowOf(Robolectric.buildActivity(PermissionActivityProxy.class,
            proxyIntent(PermissionActivityProxy.class, "p2")).setup().get()).callOnActivityResult(0, 0, null);
        assertEquals("[] [] -1", results.get(1));

        // the pending intent can't be sent: -1 at once, and the proxy finishes
        PermissionActivityProxy.registerListener("p3", heard);
        ActivityController<PermissionActivityProxy> failing = Robolectric.buildActivity(PermissionActivityProxy.class,
            proxyIntent(PermissionActivityProxy.class, "p3"));
        // Makes starting the intent sender throw, so the proxy answers and finishes during setup.
        shadowOf(failing.get()).setThrowIntentSenderException(true);
        assertTrue(failing.setup().get().isFinishing());
        assertEquals("[] [] -1", results.get(2));
    }

    @Test
    public void wifiShareAlertProxyHandsTheAnswerOnce() {
        List<Boolean> answers = new ArrayList<>();
        Intent allowed = new Intent().putExtra("request_wifi_share", true);
        WifiShareAlertActivityProxy.registerListener("w1", answers::add);
        WifiShareAlertActivityProxy proxy = Robolectric.buildActivity(WifiShareAlertActivityProxy.class,
            proxyIntent(WifiShareAlertActivityProxy.class, "w1")).setup().get();
        // Request code 0 is the one the proxy matches results against.
        assertEquals(0, shadowOf(proxy).getLastIntentSenderRequest().requestCode);
        // The answer is read from the request_wifi_share extra; the repeat below adds nothing.
        shadowOf(proxy).callOnActivityResult(0, Activity.RESULT_OK, allowed);
        shadowOf(proxy).callOnActivityResult(0, Activity.RESULT_OK, allowed);
        assertEquals(Arrays.asList(true), answers);
        assertTrue(proxy.isFinishing());

        // another request code: refused, and finished
        WifiShareAlertActivityProxy.registerListener("w2", answers::add);
        proxy = Robolectric.buildActivity(WifiShareAlertActivityProxy.class,
            proxyIntent(WifiShareAlertActivityProxy.class, "w2")).setup().get();
        // Unlike the permission proxy, a result with another request code counts as a refusal and
        // closes the proxy.
        shadowOf(proxy).callOnActivityResult(3, Activity.RESULT_OK, allowed);
        assertEquals(Arrays.asList(true, false), answers);
        assertTrue(proxy.isFinishing());
    }
}
