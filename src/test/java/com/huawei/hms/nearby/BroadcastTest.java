/*
 * Robolectric tests of the broadcasting side of the nearby engine. Each test installs fake
 * packages with Bluetooth, Wi-Fi and location permissions granted, gives each one a
 * NearbyEngineService and starts broadcasts. Results are read back through shadows and reflection:
 * BLE advertising data, GATT read replies, the BR server socket, the Wi-Fi port and the adapter's
 * scan mode. The shared listener records every connection a broadcast server hands on into
 * accepted. The engine core, GattServer, HiBeaconPeripheral and BluetoothConfig are process-wide
 * singletons, so stopAll stops every client and puts back the default incoming listener before the
 * next test.
 */
package com.huawei.hms.nearby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.ParcelUuid;

import com.huawei.hms.nearby.common.AppAuthInfo;
import com.huawei.hms.nearby.discovery.BroadcastOption;
import com.huawei.hms.nearby.discovery.ConnectCallback;
import com.huawei.hms.nearby.discovery.ConnectInfo;
import com.huawei.hms.nearby.discovery.ConnectResult;
import com.huawei.hms.nearby.discovery.DiscoveryCallback;
import com.huawei.hms.nearby.discovery.ScanEndpointInfo;
import com.huawei.hms.nearby.discovery.ScanOption;

import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {
    /**
     * Permission names granted to every test package; client() prefixes each with
     * "android.permission.".
     */
    private static final String[] GROUP_1 = {"BLUETOOTH", "BLUETOOTH_ADMIN", "ACCESS_WIFI_STATE",
        "CHANGE_WIFI_STATE", "ACCESS_COARSE_LOCATION", "ACCESS_FINE_LOCATION"};

    /**
     * The local adapter's address; the GATT device-info packet and the faked scan result carry it
     * back, and one test swaps it for "02:00:00:00:00:00".
     */
    private static final String MAC = "0A:1B:2C:3D:4E:AB";

    /**
     * The 16-bit service UUID fdee placed in the Bluetooth base UUID; advertised() reads service
     * data under it, and the scanner test writes its two bytes little-endian (ee fd) into a raw
     * record.
     */
    private static final ParcelUuid FDEE = ParcelUuid.fromString("0000fdee-0000-1000-8000-00805f9b34fb");

    private final Context app = RuntimeEnvironment.getApplication();

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /** What the broadcasts' servers handed on: "medium|strategy|uid|service|name". */
    private final List<String> accepted = new CopyOnWriteArrayList<>();

    /**
     * Every client made by client(), kept so stopAll can stop its broadcast.
     */
    private final List<NearbyEngineService> clients = new CopyOnWriteArrayList<>();

    /**
     * A broadcast needs a connect callback, but these tests watch the incoming listener instead,
     * so this one ignores every event.
     */
    private final ConnectCallback connectCallback = new ConnectCallback() {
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

    /**
     * client() installs this as the engine core's incoming listener. Server threads may call it,
     * which is why accepted is a CopyOnWriteArrayList.
     */
    private final BrAdvertiseListener listener = new BrAdvertiseListener() {
        @Override
        public void onBrConnected(BluetoothSocket socket, int strategy, int type, AdvertiseServiceInfo settings,
            String deviceId, AdvertiseCallbackInfo info) {
            took("BR", strategy, settings, info);
        }

        @Override
        public void onWifiConnected(Socket socket, int strategy, int type, AdvertiseServiceInfo settings,
            String deviceId, AdvertiseCallbackInfo info) {
            took("WIFI", strategy, settings, info);
        }

        // Builds one record, for example "WIFI|2|10702|svc.wifi|Alice" for a Wi-Fi connection
        // under strategy 2 from uid 10702.
        private void took(String medium, int strategy, AdvertiseServiceInfo settings, AdvertiseCallbackInfo info) {
            accepted.add(medium + "|" + strategy + "|" + info.getUid() + "|" + settings.getServiceId() + "|"
                + settings.getName());
        }
    };

    @Before
    public void setUp() {
        // The engine checks these hardware features before it picks media; one test later turns
        // Wi-Fi off to change the outcome.
        for (String feature : new String[] {"bluetooth", "bluetooth_le", "wifi"}) {
            shadowOf(app.getPackageManager()).setSystemFeature("android.hardware." + feature, true);
        }
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress(MAC);
        // Tests check that stopping a broadcast or turning Bluetooth off returns the scan mode to
        // this value.
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
    }

    @After
    public void stopAll() throws Exception {
        for (NearbyEngineService client : clients) {
            // Stops each client's broadcast so the singletons hold nothing from this test when the
            // next one starts.
            client.stopBroadcast("");
        }
        // Puts back the default listener; otherwise a later test's connections would land in this
        // test's list.
        EngineManager.getInstance().getEngineCore().incomingListener = ConnectionSession.INCOMING;
    }

    /**
     * Installs a package under the given uid with every permission in GROUP_1 granted. It maps the
     * uid to the package name so the engine can resolve the caller, and wraps the context so
     * getPackageName reports that package instead of the test app's.
     */
    private NearbyEngineService client(String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.requestedPermissions = new String[GROUP_1.length];
        Arrays.setAll(info.requestedPermissions, i -> "android.permission." + GROUP_1[i]);
        info.requestedPermissionsFlags = new int[GROUP_1.length];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setNameForUid(uid, pkg);
        AppAuthInfo auth = new AppAuthInfo();
        auth.setPackageName(pkg);
        NearbyEngineService client = new NearbyEngineService(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return pkg;
            }
        }, auth);
        // Set on each call, because stopAll restores the default after every test.
        EngineManager.getInstance().getEngineCore().incomingListener = listener;
        clients.add(client);
        return client;
    }

    private static BluetoothGattServer gattServer(String serviceId) {
        // Reads the singleton's map of GATT servers by service id; it holds null once the
        // service's broadcast has stopped.
        return GattServer.getInstance().servers.get(serviceId);
    }

    /** The system's answer that the GATT service is in place, on which BLE advertising starts. */
    private static BluetoothGattServerCallback serviceAdded(BluetoothGattServer server) {
        // Calls onServiceAdded with status 0 and the server's first service, the way the system
        // would.
        BluetoothGattServerCallback callback = shadowOf(server).getGattServerCallback();
        callback.onServiceAdded(0, server.getServices().get(0));
        return callback;
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The peripheral keeps the advertiser of its first use (one adapter per process on a phone). */
    private static Object peripheral(String name) throws Exception {
        // Reads a private field of the HiBeaconPeripheral singleton.
        return field(HiBeaconPeripheral.class, HiBeaconPeripheral.getInstance(), name);
    }

    private static AdvertiseData lastAd() throws Exception {
        return shadowOf((BluetoothLeAdvertiser) peripheral("leAdvertiser")).getLastAdvertisingData();
    }

    private static byte[] advertised() throws Exception {
        return lastAd().getServiceData().get(FDEE);
    }

    private static BrConnectionServer brServer(int uid) throws Exception {
        // Finds the app's advertiser in the engine core by uid, then returns its BR server, which
        // is null when the app got no BR.
        Object advertiser = ((Map<?, ?>) field(EngineCore.class, EngineManager.getInstance().getEngineCore(),
            "advertisers")).get(uid);
        return (BrConnectionServer) field(NearbyAdvertiser.class, advertiser, "brServer");
    }

    private void bluetoothState(int state) {
        // Sets the shadow's state, sends the same ACTION_STATE_CHANGED broadcast the system would,
        // then idles the main looper so receivers have run before the test checks.
        shadowOf(adapter).setState(state);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(List<?> list, int size) throws InterruptedException {
        // Polls for up to 500 × 10 ms = 5 s, then asserts the exact size, so an extra entry fails
        // as well.
        for (int i = 0; i < 500 && list.size() < size; i++) {
            Thread.sleep(10);
        }
        assertEquals(size, list.size());
    }

    @Test
    public void bleAdvertisesThePackedHeaderAndAnswersGattReadsInPieces() throws Exception {
        // 22 ASCII characters, longer than the advertisement carries, so the full name can only
        // come through GATT.
        String name = "Alice's phone, kitchen";
        assertEquals(0, client("app.ble", 10701).startBroadcast(name, "svc.ble", connectCallback, new BroadcastOption()));
        BluetoothGattServerCallback gatt = serviceAdded(gattServer("svc.ble"));

        byte[] data = advertised();
        // The service data starts with the byte 4, and the packed header follows it.
        assertEquals(4, data[0]);
        MessageHeader header = AdvertisingPacker.unpack(Arrays.copyOfRange(data, 1, data.length), "svc.ble");
        assertEquals(4, header.getSenderName().length());
        // The receiver-id field carries the first 11 characters, "Alice's pho".
        assertEquals(name.substring(0, 11), header.getReceiverId());
        assertEquals(MediumType.BOTH, header.getPayload().getMediums());

        BluetoothGattCharacteristic info = gattServer("svc.ble").getServices().get(0)
            .getCharacteristic(UUID.fromString("0000fdee-8e22-4541-9d4c-21edae82edff"));
        BluetoothDevice peer = adapter.getRemoteDevice("11:22:33:44:55:66");
        // Three reads at offset 0 with request ids 0, 1 and 2. The server answers the device-info
        // packet in pieces of at most 20 bytes, and an empty piece marks the end.
        for (int i = 0; i < 3; i++) {
            gatt.onCharacteristicReadRequest(peer, i, 0, info);
        }
        List<byte[]> pieces = shadowOf(gattServer("svc.ble")).getResponses();
        // 28 bytes split as 20 + 8, then empty. That is a 6-byte MAC and the 22-byte name, since
        // the next case shows a 14-byte name making exactly 20.
        assertEquals("20 8 0", pieces.get(0).length + " " + pieces.get(1).length + " " + pieces.get(2).length);
        // Rebuilds the 28-byte packet: the first piece, followed by the 8 bytes of the second.
        byte[] whole = Arrays.copyOf(pieces.get(0), 28);
        System.arraycopy(pieces.get(1), 0, whole, 20, 8);
        DiscoverProtocol.DeviceInfoPacket packet = DiscoverProtocol.DeviceInfoPacket.fromBytes(whole);
        assertEquals(MAC, packet.getMacAddress());
        assertEquals(name, packet.getDeviceName());

        // a packet of exactly 20 bytes (MAC and a 14-byte name) is followed by the empty response too
        assertEquals(0, client("app.ble20", 10708).startBroadcast("Fourteen bytes", "svc.ble20", connectCallback,
            new BroadcastOption()));
        // 6 + 14 = 20 bytes fills the first piece exactly. The empty piece still follows, so a
        // reader can't take a full piece as the end.
        BluetoothGattServerCallback gatt20 = serviceAdded(gattServer("svc.ble20"));
        gatt20.onCharacteristicReadRequest(peer, 0, 0, info);
        gatt20.onCharacteristicReadRequest(peer, 1, 0, info);
        pieces = shadowOf(gattServer("svc.ble20")).getResponses();
        assertEquals("20 0", pieces.get(0).length + " " + pieces.get(1).length);

        // starting again with the same callback replaces its advertisement, and stop ends it
        int running = shadowOf((BluetoothLeAdvertiser) peripheral("leAdvertiser")).getAdvertisementRequestCount();
        // A fresh callback, so this block doesn't touch the broadcasts started above.
        HiBeaconAdvCallback again = new HiBeaconAdvCallback();
        HiBeaconAdvData ad = new HiBeaconAdvData.Builder().setType((byte) 4).setData(new byte[] {1}).build();
        HiBeaconPeripheral.getInstance().startAdvertising(ad, again);
        // A second start with the same callback must replace the first advertisement rather than
        // add one.
        HiBeaconPeripheral.getInstance().startAdvertising(ad, again);
        HiBeaconPeripheral.getInstance().stopAdvertising(again);
        // After the stop, the shadow's count of advertisements is back where it was, so neither
        // start left one running.
        assertEquals(running, shadowOf((BluetoothLeAdvertiser) peripheral("leAdvertiser")).getAdvertisementRequestCount());
    }

    @Test
    public void scannerFindsTheBroadcasterOnBothMediaAndConnectsOverWifiUntilStopped() throws Exception {
        NearbyEngineService a = client("app.wifi", 10702);
        // BroadcastOption(2) shows up as strategy 2 in the accepted record below.
        assertEquals(0, a.startBroadcast("Alice", "svc.wifi", connectCallback, new BroadcastOption(2)));
        List<String> found = new CopyOnWriteArrayList<>();
        NearbyEngineService b = client("app.finder", 10703);
        assertEquals(0, b.startScan("svc.wifi", new DiscoveryCallback() {
            @Override
            public void onFound(String endpointId, ScanEndpointInfo info) {
                found.add(endpointId + "|" + info.getName() + "|" + info.getServiceId());
            }
        }, new ScanOption()));
        // This first find arrives before any BLE scan result is fed in.
        waitFor(found, 1);
        String endpointId = found.get(0).split("\\|")[0];
        assertEquals(endpointId + "|Alice|svc.wifi", found.get(0));

        serviceAdded(gattServer("svc.wifi"));
        byte[] data = advertised();
        // A raw advertising record: a length byte covering the AD type, the 2 UUID bytes and the
        // data, then 0x16, the standard type for 16-bit-UUID service data.
        byte[] ad = new byte[data.length + 4];
        ad[0] = (byte) (data.length + 3);
        ad[1] = 0x16;
        ad[2] = (byte) 0xee;
        ad[3] = (byte) 0xfd;
        System.arraycopy(data, 0, ad, 4, data.length);
        // Feeds the record to the scanner's first registered callback as a result from the
        // broadcaster's MAC, with RSSI -50 and timestamp 0.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
            .onScanResult(1, new ScanResult(adapter.getRemoteDevice(MAC), ScanRecord.parseFromBytes(ad), -50, 0L));
        NearbyEndpoint alice = EngineHolder.getFoundEndpoint(endpointId);
        // The BLE result is processed off the test thread, so this polls for up to 1 s.
        for (int i = 0; i < 100 && alice.getBleMacAddress() == null; i++) {
            Thread.sleep(10);
        }
        assertEquals(MAC, alice.getBleMacAddress());
        // The BLE sighting updates the endpoint already found and does not report it a second
        // time.
        assertEquals(1, found.size());
        b.stopScan("svc.wifi");

        // Connecting to the endpoint's IP and port makes the broadcaster's Wi-Fi server accept and
        // hand the socket to the listener.
        try (Socket socket = new Socket(alice.getIpAddress(), alice.getPort())) {
            waitFor(accepted, 1);
        }
        assertEquals("WIFI|2|10702|svc.wifi|Alice", accepted.get(0));
        // Stopping removes the GATT server and closes the Wi-Fi port, and the scan mode stays
        // connectable.
        a.stopBroadcast("Alice");
        assertNull(gattServer("svc.wifi"));
        assertThrows(ConnectException.class, () -> new Socket(alice.getIpAddress(), alice.getPort()));
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE, adapter.getScanMode());
    }

    @Test
    public void brListensForTheServiceAndFollowsBluetoothOffAndOn() throws Exception {
        assertEquals(0, client("app.br", 10704).startBroadcast("Bob", "svc.br", connectCallback, new BroadcastOption()));
        // A BR broadcast makes the adapter discoverable.
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, adapter.getScanMode());
        BrConnectionServer server = brServer(10704);
        // Simulates a remote device connecting to the BR server socket; the default option shows
        // up as strategy 0.
        shadowOf(server.serverSocket).deviceConnected(adapter.getRemoteDevice("11:22:33:44:55:77"));
        waitFor(accepted, 1);
        assertEquals("BR|0|10704|svc.br|Bob", accepted.get(0));

        BluetoothGattServer firstGatt = gattServer("svc.br");
        serviceAdded(firstGatt);
        AdvertiseData firstAd = lastAd();
        // Turning Bluetooth off must close the GATT server, drop all advertise tasks and the BR
        // server socket, restore connectable scan mode and mark BR closed.
        bluetoothState(BluetoothAdapter.STATE_TURNING_OFF);
        assertTrue(shadowOf(firstGatt).isClosed());
        assertTrue(((Map<?, ?>) peripheral("advertiseTasks")).isEmpty());
        assertNull(server.serverSocket);
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE, adapter.getScanMode());
        assertFalse(BluetoothConfig.getInstance().isBrOpen());

        // Turning it back on rebuilds everything: a new GATT server, a new advertisement carrying
        // the same service-data bytes, a new server socket and discoverable mode.
        bluetoothState(BluetoothAdapter.STATE_ON);
        assertNotSame(firstGatt, gattServer("svc.br"));
        serviceAdded(gattServer("svc.br"));
        assertNotSame(firstAd, lastAd());
        assertArrayEquals(firstAd.getServiceData().get(FDEE), advertised());
        assertNotNull(brServer(10704).serverSocket);
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, adapter.getScanMode());
    }

    @Test
    public void brIsHeldByOneAppAndBleNeedsTheLocalAddress() throws Exception {
        assertEquals(0, client("app.first", 10705).startBroadcast("One", "svc.one", connectCallback,
            new BroadcastOption()));
        // The first broadcaster holds BR for the whole process.
        assertTrue(BluetoothConfig.getInstance().isBrOpen());
        // a second app broadcasts without BR, and with the address hidden, without BLE: Wi-Fi is left
        shadowOf(adapter).setAddress("02:00:00:00:00:00");
        // The second app still succeeds, but gets no BR server because BR is held, and no GATT
        // server because the address is hidden; that leaves Wi-Fi.
        assertEquals(0, client("app.second", 10706).startBroadcast("Two", "svc.two", connectCallback,
            new BroadcastOption()));
        assertNull(brServer(10706));
        assertNull(gattServer("svc.two"));

        // Bluetooth only, BR busy and no address: nothing advertises
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, false);
        // With Wi-Fi also gone, no medium is left, and startBroadcast returns -1.
        assertEquals(-1, client("app.third", 10707).startBroadcast("Three", "svc.three", connectCallback,
            new BroadcastOption()));
        // Stopping the holder frees BR for other apps.
        clients.get(0).stopBroadcast("One");
        assertFalse(BluetoothConfig.getInstance().isBrOpen());
    }
}
