/*
 * Robolectric tests drive two NearbyEngineService clients, each faking its own installed package
 * and uid, through discovery, connection, acceptance, rejection, failure and disconnection over
 * Wi-Fi. Each side's ConnectCallback is a Heard that records events as strings, and the tests poll
 * those lists with await until the expected events arrive. One test checks IoChannel directly over
 * a pair of loopback TCP sockets. The last test builds a Bluetooth session by hand: it pumps bytes
 * between two shadow sockets, feeds the Wi-Fi P2P callbacks itself and runs the link timeout task
 * directly.
 */
package com.huawei.hms.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.huawei.hms.nearby.common.AppAuthInfo;
import com.huawei.hms.nearby.discovery.BroadcastOption;
import com.huawei.hms.nearby.discovery.ConnectCallback;
import com.huawei.hms.nearby.discovery.ConnectInfo;
import com.huawei.hms.nearby.discovery.ConnectResult;
import com.huawei.hms.nearby.discovery.DiscoveryCallback;
import com.huawei.hms.nearby.discovery.ScanEndpointInfo;
import com.huawei.hms.nearby.discovery.ScanOption;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * All six permissions are granted to every client here, so refusals in these tests come only
     * from the adapter state or the endpoint id.
     */
    private static final String[] GROUP_1 = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
        Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * The Robolectric application that every client's ContextWrapper delegates to.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Robolectric's default adapter; setUp enables it through its shadow, and one test switches it
     * off.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Every client made by client() is kept here so tearDown can wind each one down.
     */
    private final List<NearbyEngineService> clients = new ArrayList<>();

    /**
     * A's callback, which both discover and establish use, so each test has one A and one B.
     */
    private final Heard heardA = new Heard();

    private final Heard heardB = new Heard();

    /** Heard: "E|id|name", "R|id|code", "D|id". */
    private static final class Heard extends ConnectCallback {
        /**
         * Engine threads add events while the test thread polls them, so a copy-on-write list lets
         * await read the list while it changes.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onEstablish(String endpointId, ConnectInfo info) {
            events.add("E|" + endpointId + "|" + info.getEndpointName());
        }

        @Override
        public void onResult(String endpointId, ConnectResult result) {
            events.add("R|" + endpointId + "|" + result.getStatusCode());
        }

        @Override
        public void onDisconnected(String endpointId) {
            events.add("D|" + endpointId);
        }
    }

    @Before
    public void setUp() {
        // Wi-Fi and Wi-Fi Direct are declared present on the shadow package manager before any
        // client is built.
        for (String feature : new String[] {PackageManager.FEATURE_WIFI, PackageManager.FEATURE_WIFI_DIRECT}) {
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        }
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() throws Exception {
        // Each client is disconnected and its broadcast and scan stop calls are made, so no
        // session or listener carries over to the next test.
        for (NearbyEngineService client : clients) {
            client.disconnectAll();
            client.stopBroadcast("");
            client.stopScan("");
        }
    }

    /**
     * Installs a package with the given uid and all GROUP_1 permissions granted, then builds an
     * engine whose context reports pkg as its package name. Tests later find sessions by that uid,
     * as ConnectionSession.find(10804, idA) does for B.
     */
    private NearbyEngineService client(String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.requestedPermissions = GROUP_1;
        info.requestedPermissionsFlags = new int[GROUP_1.length];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(app.getPackageManager()).installPackage(info);
        AppAuthInfo auth = new AppAuthInfo();
        auth.setPackageName(pkg);
        // Only getPackageName is overridden, so the engine sees pkg as its caller while all other
        // context calls reach the Robolectric application.
        NearbyEngineService client = new NearbyEngineService(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return pkg;
            }
        }, auth);
        clients.add(client);
        return client;
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, then asserts once more, so a missing
     * event fails the test instead of hanging it.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A broadcasts over Wi-Fi as Alice, B scans; returns A's id as B found it. */
    private String discover(NearbyEngineService a, NearbyEngineService b) throws Exception {
        // Status 0 from startBroadcast and startScan means the call was accepted; a find arrives
        // later on another thread.
        assertEquals(0, a.startBroadcast("Alice", "svc.conn", heardA, new BroadcastOption()));
        List<String> found = new CopyOnWriteArrayList<>();
        assertEquals(0, b.startScan("svc.conn", new DiscoveryCallback() {
            @Override
            public void onFound(String endpointId, ScanEndpointInfo info) {
                found.add(endpointId);
            }
        }, new ScanOption()));
        // The await condition is exactly one find, so a duplicate report of A would also fail
        // here.
        await(() -> found.size() == 1);
        return found.get(0);
    }

    /** B requests A: both hear onEstablish with the other's name. Returns B's id. */
    private String establish(NearbyEngineService b, String idA) throws Exception {
        assertEquals(0, b.requestConnect("Bob", idA, heardB));
        await(() -> heardA.events.size() == 1 && heardB.events.size() == 1);
        assertEquals("E|" + idA + "|Alice", heardB.events.get(0));
        // B's id is known only from A's event. split takes a regex, so the bar is escaped;
        // "E|X|Bob" splits to ["E","X","Bob"] and index 1 gives "X".
        String idB = heardA.events.get(0).split("\\|")[1];
        assertEquals("E|" + idB + "|Bob", heardA.events.get(0));
        return idB;
    }

    @Test
    public void bothAcceptThenDisconnectTellsTheOtherSide() throws Exception {
        NearbyEngineService a = client("app.alice", 10801);
        NearbyEngineService b = client("app.bob", 10802);
        String idA = discover(a, b);
        String idB = establish(b, idA);

        // A null second argument to acceptConnect is accepted here, and both calls still return 0.
        assertEquals(0, a.acceptConnect(idB, null));
        assertEquals(0, b.acceptConnect(idA, null));
        await(() -> heardA.events.size() == 2 && heardB.events.size() == 2);
        assertEquals("R|" + idB + "|0", heardA.events.get(1));
        assertEquals("R|" + idA + "|0", heardB.events.get(1));
        // The recorder is read with B's uid, A's id and the request-connect api name, and the test
        // expects -1 once both results have arrived.
        assertEquals(-1L, ReportTimeRecorder.getConnectCostTime(10802, idA, "nearby.discovery.requestConnectInfo"));

        // Only A should hear the disconnect: B's list stays at two events, so the side that
        // disconnects gets no D event.
        b.disconnect(idA);
        await(() -> heardA.events.size() == 3);
        assertEquals("D|" + idB, heardA.events.get(2));
        assertEquals(2, heardB.events.size());
    }

    @Test
    public void rejectGivesBothTheRejectionAndClosesTheSocket() throws Exception {
        NearbyEngineService a = client("app.alice", 10803);
        NearbyEngineService b = client("app.bob", 10804);
        String idA = discover(a, b);
        String idB = establish(b, idA);
        // The socket is read from B's session pipeline while the session exists, so the test can
        // later check that the rejection closes it.
        Socket socketB = ((WifiConnectionPipeline) ConnectionSession.find(10804, idA).getPipeline()).socket;

        // B accepts first, so this shows that A's reject decides the outcome for both sides.
        assertEquals(0, b.acceptConnect(idA, null));
        assertEquals(0, a.rejectConnect(idB));
        await(() -> heardA.events.size() == 2 && heardB.events.size() == 2);
        assertEquals("R|" + idB + "|8010", heardA.events.get(1));
        assertEquals("R|" + idA + "|8010", heardB.events.get(1));
        // After the socket closes, a 100 ms wait checks that A gets no further event, such as a
        // disconnect.
        await(socketB::isClosed);
        Thread.sleep(100);
        assertEquals(2, heardA.events.size());
    }

    @Test
    public void failuresEndInTheirCodes() throws Exception {
        NearbyEngineService a = client("app.alice", 10805);
        NearbyEngineService b = client("app.bob", 10806);
        String idA = discover(a, b);
        // A stops listening: B's connect ends in the failure result, not a hang.
        a.stopBroadcast("");
        // The request still returns 0 at once; the failure reaches B only as a later onResult
        // carrying 8009 and A's id.
        assertEquals(0, b.requestConnect("Bob", idA, heardB));
        await(() -> heardB.events.size() == 1);
        assertEquals("R|" + idA + "|8009", heardB.events.get(0));

        // An id that was never found, and a reject of A with no pending request, both fail at once
        // with 8012 and queue no event.
        assertEquals(8012, b.requestConnect("Bob", "FFFF0", heardB));
        assertEquals(8012, b.rejectConnect(idA));
        shadowOf(adapter).setEnabled(false);
        // With the adapter off, the request fails at once with 8020 even though A was found
        // earlier.
        assertEquals(8020, b.requestConnect("Bob", idA, heardB));
    }

    /** A socket as a channel's connection; counts the ends of reading. */
    private static IoChannel.Connection over(Socket socket, List<String> ends) throws Exception {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        return new IoChannel.Connection() {
            @Override
            public InputStream getInputStream() {
                return in;
            }

            @Override
            public OutputStream getOutputStream() {
                return out;
            }

            @Override
            public void onReadFinished() {
                ends.add("end");
            }
        };
    }

    @Test
    public void channelCompletesAnsweredSendsAndFailsTheRest() throws Exception {
        // Port 0 takes any free port and the backlog is 1, on loopback only; left connects and
        // accept returns the peer, giving one connected pair.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket left = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        Socket right = server.accept();
        List<String> ends = new CopyOnWriteArrayList<>();
        List<String> handled = new CopyOnWriteArrayList<>();
        List<Integer> results = new CopyOnWriteArrayList<>();
        IoChannel out = new IoChannel(over(left, ends));
        IoChannel in = new IoChannel(over(right, ends));
        // The handler is registered on the receiving channel for type 9, the type every Tlv in
        // this test uses.
        in.registerHandler((byte) 9, tlv -> handled.add(new String(tlv.getData())));
        out.start();
        in.start();
        PacketListener listener = new PacketListener() {
            @Override
            public void onResult(Tlv tlv, int status) {
                results.add(status);
            }
        };

        // send returns true at once; the listener later reports status 1 once the peer has handled
        // the frame.
        assertTrue(out.send(new Tlv((byte) 9, (byte) 0, "hello".getBytes()), listener));
        await(() -> results.size() == 1);
        assertEquals(Arrays.asList("hello"), handled);
        // Too long for a frame: packing fails.
        assertTrue(out.send(new Tlv((byte) 9, (byte) 0, new byte[70000]), listener));
        await(() -> results.size() == 2);

        // A frame the peer never answers fails when the channel closes.
        in.close();
        // in is already closed, so "late" is never answered; closing out completes its listener
        // with 2, which gives results 1, 2, 2.
        assertTrue(out.send(new Tlv((byte) 9, (byte) 0, "late".getBytes()), listener));
        Thread.sleep(100);
        out.close();
        assertEquals(Arrays.asList(1, 2, 2), results);
        right.close();
        // Closing right ends the last read, so both connections report that reading has finished.
        await(() -> ends.size() == 2);
    }

    /**
     * Robolectric Bluetooth sockets are not connected to each other, so this copies everything
     * written to from's output sink into to's input feeder. The loop stops when read returns 0 or
     * less, or throws, and try-with-resources then closes the feeder.
     */
    private static void join(BluetoothSocket from, BluetoothSocket to) {
        Thread pump = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try (OutputStream out = shadowOf(to).getInputStreamFeeder()) {
                for (int count; (count = shadowOf(from).getOutputStreamSink().read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                }
            } catch (java.io.IOException closed) {
                return;
            }
        });
        // Daemon, so a pump blocked in read cannot keep the test JVM alive.
        pump.setDaemon(true);
        pump.start();
    }

    /** Keeps the listener of discoverPeers, which Robolectric lacks. */
    @Implements(WifiP2pManager.class)
    public static class P2p extends ShadowWifiP2pManager {
        /**
         * Static so the test can reach it without the shadow instance; each discoverPeers call
         * replaces it, and the test later calls onSuccess on it to play the framework.
         */
        static WifiP2pManager.ActionListener discovery;

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            discovery = listener;
        }
    }

    @Test
    @Config(shadows = P2p.class)
    public void connectsOverBluetoothSocketsAndAddsAWifiLink() throws Exception {
        // Sets app as the context that the classes used directly below get through
        // AppContextHolder.
        AppContextHolder.setContext(app);
        String mac = "0A:1B:2C:3D:4E:01";
        NearbyEndpoint alice = new NearbyEndpoint("svc.br", "Alice");
        alice.setBleMacAddress(mac);
        // Uid 20902 is B, whose own name is Bob and own id B1, asking for A1. The endpoint has a
        // BLE MAC, and the session's pipeline is a BrConnectionPipeline, as the cast below
        // requires.
        assertEquals(0, ConnectionSession.request(20902, "Bob", "B1", "A1", alice, heardB));
        ConnectionSession sessionB = ConnectionSession.find(20902, "A1");
        BluetoothSocket socketB = ((BrConnectionPipeline) sessionB.getPipeline()).socket;
        // A's end is made by a shadow server socket that reports an incoming device; join then
        // links it both ways with B's socket.
        BluetoothSocket socketA = shadowOf(adapter.listenUsingInsecureRfcommWithServiceRecord("svc.br",
            UUID.randomUUID())).deviceConnected(adapter.getRemoteDevice("0A:1B:2C:3D:4E:02"));
        join(socketB, socketA);
        join(socketA, socketB);
        // Hands A's socket to the incoming path as uid 20901 with id A1, so A's side runs without
        // an engine client.
        ConnectionSession.INCOMING.onBrConnected(socketA, 0, 0, new AdvertiseServiceInfo("svc.br", "Alice"), "A1",
            new AdvertiseCallbackInfo(20901, heardA));

        await(() -> heardA.events.size() == 1 && heardB.events.size() == 1);
        assertEquals("[E|B1|Bob][E|A1|Alice]", heardA.events + "" + heardB.events);
        List<Integer> links = new CopyOnWriteArrayList<>();
        // Set before accepting so that every later link status reported for B's session lands in
        // links.
        sessionB.connectionCallback = link -> links.add(link.getLinkStatus());
        assertEquals(0, ConnectionSession.find(20901, "B1").accept(null));
        assertEquals(0, sessionB.accept(null));
        await(() -> heardA.events.size() == 2 && heardB.events.size() == 2);
        assertEquals("R|A1|0", heardB.events.get(1));

        // Over BR, B adds a Wi-Fi P2P link; the test plays the framework.
        await(() -> sessionB.wifiLink != null);
        // A formed group is set as the connection info for the link's channel, then the stored
        // discovery listener succeeds, and idling the main looper runs the work posted in
        // response; the link ends in state 4.
        WifiP2pInfo group = new WifiP2pInfo();
        group.groupFormed = true;
        shadowOf((WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE))
            .setConnectionInfo(sessionB.wifiLink.channel, group);
        P2p.discovery.onSuccess();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, sessionB.wifiLink.getState());
        // A link not up in time reports 27 and is released.
        WifiChannelManager late = new WifiChannelManager(20902, new WifiConnectionCallback(sessionB));
        late.connect(mac);
        new WifiChannelConnectTimeoutTask(late).run();
        assertEquals(27, late.getState());
        assertNull(late.channel);
        assertEquals(Arrays.asList(4, 27), links);

        // Closing the session from B's side still reaches A over the joined Bluetooth sockets, as
        // D|B1.
        sessionB.disconnect();
        await(() -> heardA.events.size() == 3);
        assertEquals("D|B1", heardA.events.get(2));
    }
}
