/*
 * Runs Wi-Fi sharing end to end under Robolectric. setUp installs a host package with Bluetooth,
 * Wi-Fi and location permissions granted, resets the client singleton and makes an asking and a
 * sharing engine. share() starts both sides and waits for the sharer's found event. It then makes
 * the radio show Home connected and sends the config, switches the radio to the asker's view and
 * answers both confirmation screens. Two tests skip the engines and build a state machine on a
 * Channel that captures its listener and what it sends. tearDown restores the host setting and the
 * connect timeout that one test shortens.
 */
package com.huawei.hms.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.nearby.common.internal.WifiShareAlertActivityProxy;
import com.huawei.hms.nearby.discovery.ScanEndpointInfo;
import com.huawei.hms.nearby.wifishare.WifiShareCallback;
import com.huawei.hms.nearby.wifishare.WifiShareEngine;
import com.huawei.hms.nearby.wifishare.WifiSharePolicy;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The SDK client is one per process: the asking and the sharing device are two Wi-Fi share engines
 * on that client (the engine tells their connection's ends apart by endpoint id). Robolectric's
 * WifiManager is the radio of both, set to each side's view in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiShareTest {
    /**
     * Package name the test poses as; setUp installs it and points the host-package setting at it,
     * and the last test swaps that setting to another name.
     */
    private static final String HOST = "app.wifishare.host";

    private final android.app.Application app = RuntimeEnvironment.getApplication();

    /**
     * One WifiManager serves both sides, so tests rewrite its saved networks and connection info
     * whenever they switch whose view it shows.
     */
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    /**
     * Reports HOST as its package and itself as its application context, so code asking either
     * question sees HOST and not the Robolectric application.
     */
    private Context host;

    /**
     * Each side keeps its own recorder so the two engines' events can be asserted apart.
     */
    private final Heard askerHeard = new Heard();

    private final Heard sharerHeard = new Heard();

    private WifiShareEngine asker;

    private WifiShareEngine sharer;

    /** "F|id" found, "R|status" a result. */
    private static final class Heard extends WifiShareCallback {
        /**
         * Copy-on-write so await's polling reads and callback appends need no locking.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onFound(String endpointId, ScanEndpointInfo info) {
            // Keeps only the id; share() strips the two-character prefix with substring(2) to get
            // it back.
            events.add("F|" + endpointId);
        }

        @Override
        public void onWifiShareResult(String endpointId, int status) {
            // Per-endpoint results are folded into onResult, so both kinds appear as R|status
            // without an endpoint id.
            onResult(status);
        }

        @Override
        public void onResult(int status) {
            events.add("R|" + status);
        }
    }

    /** A connection's TLV channel: gives the machine's listener, keeps what it sends. */
    private static final class Channel extends TlvChannel {
        /**
         * Set when a state machine is built on this channel; tests call it directly to inject
         * received TLVs, and null afterwards shows the machine detached.
         */
        TlvListener listener;
        final List<WifiShareTlv> sent = new CopyOnWriteArrayList<>();

        Channel() {
            // The overrides below keep all traffic in memory, so the base channel here has a null
            // IoChannel.
            super(new IoChannel(null), 0);
        }

        @Override
        public void addListener(TlvListener tlvListener) {
            // Holds a single listener; a second add replaces the first.
            listener = tlvListener;
        }

        @Override
        public void removeListener(TlvListener tlvListener) {
            // Clears whatever listener is held, whichever one is passed in.
            listener = null;
        }

        @Override
        public boolean send(Tlv tlv, PacketListener packetListener) {
            // Records the TLV and reports success; any Tlv that is not a WifiShareTlv fails the
            // cast, and the PacketListener is never called.
            return sent.add((WifiShareTlv) tlv);
        }
    }

    @Before
    public void setUp() {
        // Bluetooth is on before either engine is created.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String[] group1 = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        PackageInfo info = new PackageInfo();
        info.packageName = HOST;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = HOST;
        info.applicationInfo.uid = 10901;
        info.requestedPermissions = group1;
        info.requestedPermissionsFlags = new int[group1.length];
        // Every requested permission is marked granted in the installed package info.
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(app.getPackageManager()).installPackage(info);
        host = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return HOST;
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        // With the setting equal to host's package name, the engine calls succeed; the last test
        // sets another name and expects each call to fail with 8060.
        System.setProperty(NearbyConfig.HOST_PACKAGE_SETTING, HOST);
        // Drops the client singleton so this test's engines get a new one, not one left from an
        // earlier test.
        ReflectionHelpers.setStaticField(NearbyWifiShareClient.class, "instance", null);
        // the monitor outlives an earlier test's application
        ReflectionHelpers.setField(AdvertiseMonitor.getInstance(), "receiver", null);
        // Both engines are made after the resets above, from the same host context.
        asker = Nearby.getWifiShareEngine(host);
        sharer = Nearby.getWifiShareEngine(host);
    }

    @After
    public void tearDown() {
        // Cleared so the host setting does not leak into later test classes.
        System.clearProperty(NearbyConfig.HOST_PACKAGE_SETTING);
        // Puts back 30000 after the timeout test set it to 100.
        ReflectionHelpers.setStaticField(NearbyConfig.class, "wifiConnectTimeout", 30000L);
    }

    /**
     * Polls every 10 ms up to 1000 times, about ten seconds, and fails through assertTrue if the
     * condition never held; a condition already true returns at once.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 1000 && !met; i++) {
            Thread.sleep(10);
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    /**
     * Waits for completion, then rethrows the task's own exception so a failed call fails the test
     * with its real cause.
     */
    private static void done(Task<Void> task) throws Exception {
        await(task::isComplete);
        if (!task.isSuccessful()) {
            throw task.getException();
        }
    }

    /**
     * Idling the main looper after sending lets receivers registered on it run before the method
     * returns.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the reported SSID, then broadcasts a Wi-Fi NetworkInfo whose detailed state is always
     * CONNECTED; connected goes in as the isConnected flag, and share() passes false for Other.
     */
    private void connectedTo(String ssid, boolean connected) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, connected);
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
    }

    /** Answers the next confirmation asked (skipping the screens proxies open). */
    private void answer(boolean allow) throws InterruptedException {
        // One-slot array lets the lambda hand back the intent it found.
        Intent[] next = new Intent[1];
        // Each poll idles the main looper and pops one started activity; intents without
        // activity_proxy_id are dropped until a proxy launch turns up.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            next[0] = shadowOf(app).getNextStartedActivity();
            return next[0] != null && next[0].hasExtra("activity_proxy_id");
        });
        // The proxy is built from that intent and given an OK result carrying the answer under
        // request_wifi_share, as a tap would.
        WifiShareAlertActivityProxy proxy =
            Robolectric.buildActivity(WifiShareAlertActivityProxy.class, next[0]).setup().get();
        shadowOf(proxy).callOnActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("request_wifi_share", allow));
    }

    /** The asker broadcasts, the sharer finds it and shares Home (password secret); the users answer. */
    private void share(boolean allow) throws Exception {
        // The asker starts first, then the sharer; the sharer's first event is the found asker,
        // whose id follows the F| prefix.
        done(asker.startWifiShare(askerHeard, WifiSharePolicy.ASK));
        done(sharer.startWifiShare(sharerHeard, WifiSharePolicy.SHARE));
        await(() -> sharerHeard.events.size() == 1);
        WifiConfiguration home = new WifiConfiguration();
        // SSID and key carry their quotes, as WifiConfiguration takes plain-text values.
        home.SSID = "\"Home\"";
        home.preSharedKey = "\"secret\"";
        // Home is saved and connected on the radio before the config is sent.
        int homeId = wifi.addNetwork(home);
        connectedTo("Home", true);
        done(sharer.shareWifiConfig(sharerHeard.events.get(0).substring(2)));
        // the asker's view
        wifi.removeNetwork(homeId);
        // With Home removed and Other showing, any network enabled later can only come from the
        // shared config.
        connectedTo("Other", false);
        // The first confirmation gets the test's answer, the second is always accepted.
        answer(allow);
        answer(true);
    }

    @Test
    public void askerJoinsTheSharedNetworkAndBothHearSuccess() throws Exception {
        share(true);
        // The network the asker enables must carry Home's SSID and key.
        await(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
        WifiConfiguration joined = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals("\"Home\"|\"secret\"", joined.SSID + "|" + joined.preSharedKey);
        connectedTo("Home", true);
        // Connecting to Home must give the asker one result of 0 and the sharer, after its found
        // event, a second event of 0.
        await(() -> askerHeard.events.size() == 1 && sharerHeard.events.size() == 2);
        assertEquals("[R|0] R|0", askerHeard.events + " " + sharerHeard.events.get(1));
        // stopped, the sharer does not scan nor the asker broadcast
        done(sharer.stopWifiShare());
        done(asker.stopWifiShare());
        // Each side runs alone for 300 ms; with no peer there, the sharer must still hold only its
        // two earlier events.
        done(asker.startWifiShare(askerHeard, WifiSharePolicy.ASK));
        Thread.sleep(300);
        done(asker.stopWifiShare());
        done(sharer.startWifiShare(sharerHeard, WifiSharePolicy.SHARE));
        Thread.sleep(300);
        assertEquals(2, sharerHeard.events.size());
        done(sharer.stopWifiShare());
    }

    @Test
    public void refusedConfirmationRejectsTheConnection() throws Exception {
        share(false);
        // With the first confirmation refused, both sides must end with 8010 as their result.
        await(() -> askerHeard.events.size() == 1 && sharerHeard.events.size() == 2);
        assertEquals("[R|8010] R|8010", askerHeard.events + " " + sharerHeard.events.get(1));
        done(sharer.stopWifiShare());
        done(asker.stopWifiShare());
    }

    @Test
    public void askerWithWifiOffSwitchesItOnJoinsAndClearsThePassword() throws Exception {
        // Gives AppContextHolder the Robolectric application before a state machine is built by
        // hand.
        AppContextHolder.setContext(app);
        wifi.setWifiEnabled(false);
        Channel channel = new Channel();
        // false builds the asking side (the sharer test passes true); building it sets
        // channel.listener, used below.
        new WifiShareStateMachine(false, channel, askerHeard);
        WifiShareConfig config = new WifiShareConfig("\"Cafe\"", "\"pw\"");
        // Injects a type 1 TLV holding the config as if the sharer had sent it.
        channel.listener.onTlvReceived(new WifiShareTlv((byte) 1, config, 0));
        // With Wi-Fi off the config must switch Wi-Fi on but not join yet; joining waits for the
        // enabled broadcast below.
        assertTrue(wifi.isWifiEnabled());
        assertNull(shadowOf(wifi).getLastEnabledNetwork());

        // After WIFI_STATE_ENABLED the network must be added and enabled and the config's password
        // cleared.
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
            .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        WifiConfiguration joined = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals("\"Cafe\"|\"pw\"", joined.SSID + "|" + joined.preSharedKey);
        assertNull(config.getPassword());
        // Connecting to Cafe must give result 0 locally, send one type 2 TLV with status 0 and
        // detach the listener.
        connectedTo("Cafe", true);
        WifiShareTlv status = channel.sent.get(0);
        assertEquals("[R|0] 2 0", askerHeard.events + " " + status.getDataType() + " " + status.getStatus());
        assertNull(channel.listener);
    }

    @Test
    public void networkThatNeverComesUpTimesOutAndTheSharerHearsThePeer() throws Exception {
        AppContextHolder.setContext(app);
        // A 100 ms timeout keeps the wait short; tearDown restores 30000.
        ReflectionHelpers.setStaticField(NearbyConfig.class, "wifiConnectTimeout", 100L);
        Channel channel = new Channel();
        new WifiShareStateMachine(false, channel, askerHeard);
        // Nothing ever reports Far as connected, so only the timeout ends the wait; the local
        // result and the status sent back must both be 27.
        channel.listener.onTlvReceived(new WifiShareTlv((byte) 1, new WifiShareConfig("\"Far\"", "x"), 0));
        await(() -> askerHeard.events.size() == 1);
        assertEquals("[R|27] 27", askerHeard.events + " " + channel.sent.get(0).getStatus());
        // the sharer reports the status the asker sent back, once
        Channel sharerChannel = new Channel();
        // On the sharing side a type 2 TLV with status 3 must be reported once as R|3 and nothing
        // sent back.
        new WifiShareStateMachine(true, sharerChannel, sharerHeard);
        sharerChannel.listener.onTlvReceived(new WifiShareTlv((byte) 2, new WifiShareConfig("", ""), 3));
        assertEquals("[R|3] []", sharerHeard.events + " " + sharerChannel.sent);
    }

    @Test
    public void outsideTheHostingAppEachCallFailsWith8060() throws Exception {
        // The engines were made under HOST; now the setting names another package, and each of the
        // three calls must complete with an ApiException of code 8060.
        System.setProperty(NearbyConfig.HOST_PACKAGE_SETTING, "another.app");
        for (Task<Void> task : Arrays.asList(sharer.startWifiShare(sharerHeard, WifiSharePolicy.SHARE),
            sharer.shareWifiConfig("E1"), sharer.stopWifiShare())) {
            await(task::isComplete);
            assertEquals(8060, ((ApiException) task.getException()).getStatusCode());
        }
    }
}
