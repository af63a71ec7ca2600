/*
 * Robolectric tests of the scanning side of NearbyEngineService. Wi-Fi finds come from records
 * given to NstackxCoreDiscover, and BLE finds come from ScanResults the tests build and pass to
 * the callback the engine registered on the shadow scanner. Every find the client hears goes into
 * found as "id|name|service", and waitFound polls that list. The tests cover the stop of a scan,
 * refusals for permissions or Bluetooth, one report of an endpoint seen on both media, BLE
 * scanning that follows the screen, the once-per-scan analytics report, and the packing of an
 * advertisement.
 */
package com.huawei.hms.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;

import com.huawei.hianalytics.process.HiAnalyticsInstance;
import com.huawei.hms.nearby.common.AppAuthInfo;
import com.huawei.hms.nearby.discovery.DiscoveryCallback;
import com.huawei.hms.nearby.discovery.ScanEndpointInfo;
import com.huawei.hms.nearby.discovery.ScanOption;
import com.huawei.nstackx.core.NstackxCoreDiscover;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    /**
     * Order matters: copyOf(GROUP_1, 4) keeps the two Bluetooth and two Wi-Fi permissions without
     * location, and copyOfRange(1, 6) drops only BLUETOOTH.
     */
    private static final String[] GROUP_1 = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
        Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private final Context app = RuntimeEnvironment.getApplication();

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /** What the scanning client's callback was told: endpoint id, name, service id. */
    private final List<String> found = new CopyOnWriteArrayList<>();

    private final DiscoveryCallback callback = new DiscoveryCallback() {
        @Override
        public void onFound(String endpointId, ScanEndpointInfo info) {
            found.add(endpointId + "|" + info.getName() + "|" + info.getServiceId());
        }
    };

    @Before
    public void bluetoothOn() {
        shadowOf(adapter).setEnabled(true);
    }

    /** A client engine for its own package and uid, granted the given permissions. */
    private NearbyEngineService client(String pkg, int uid, String... granted) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.requestedPermissions = granted;
        info.requestedPermissionsFlags = new int[granted.length];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(app.getPackageManager()).installPackage(info);
        // Maps the uid back to pkg, so a lookup by uid names the same package as the context does.
        shadowOf(app.getPackageManager()).setNameForUid(uid, pkg);
        Context context = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return pkg;
            }
        };
        AppAuthInfo auth = new AppAuthInfo();
        auth.setPackageName(pkg);
        return new NearbyEngineService(context, auth);
    }

    /** Another device broadcasting over Wi-Fi: its record given to the discovery stand-in. */
    private static void wifiBroadcast(String endpointId, String name, String serviceId, int port) {
        WifiBroadcastInfo info = new WifiBroadcastInfo();
        info.setServiceId(serviceId);
        info.setEndpointName(name);
        info.setPort(port);
        // MediumType.BOTH is encoded as the policy, so the record advertises both media.
        info.setPolicy(DiscoverProtocol.encodeMediumType(MediumType.BOTH));
        NstackxCoreDiscover core = NstackxCoreDiscover.getInstance();
        core.discoveryInit();
        core.discoveryRegisterDevice(endpointId, (byte) 4, (short) 0);
        // A nonzero return would mean the record was not taken, and the waitFound that follows
        // would time out.
        assertEquals(0, core.startBroadcasting(info.convertToByteArray(), info.getLength()));
    }

    /** Another device's BLE advertisement as the scanner sees it: fdee service data of type 4. */
    private static ScanResult bleResult(String endpointId, String name, String serviceId, String mac, byte type) {
        // A's fields as the Nearby header; the header is packed, wrapped as a HiBeacon of the
        // given type, and its payload becomes the service data.
        MessageHeader header = new MessageHeader((byte) 0, (byte) 2, serviceId, endpointId, name,
            new MessagePayload(MediumType.BLE));
        byte[] data = new HiBeaconAdvData.Builder().setType(type).setData(new AdvertisingPacker(header).pack())
            .build().getPayload();
        byte[] ad = new byte[data.length + 4];
        // The length byte counts everything after itself: the AD type, two UUID bytes and the
        // data. With 20 data bytes, ad is 24 bytes long and ad[0] is 23.
        ad[0] = (byte) (data.length + 3);
        // 0x16 is the BLE AD type for service data with a 16-bit UUID, whose bytes come least
        // significant first.
        ad[1] = 0x16;
        ad[2] = (byte) 0xee;
        ad[3] = (byte) 0xfd;
        System.arraycopy(data, 0, ad, 4, data.length);
        // The scanner reports the result with RSSI -50 and timestamp 0 from the device with the
        // given MAC.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(ad),
            -50, 0L);
    }

    private BluetoothLeScanner scanner() {
        return adapter.getBluetoothLeScanner();
    }

    private ScanCallback bleCallback() {
        // Asserts that the engine registered exactly one scan callback and returns it, so tests
        // can deliver results as the system would.
        assertEquals(1, shadowOf(scanner()).getScanCallbacks().size());
        return shadowOf(scanner()).getScanCallbacks().iterator().next();
    }

    private void waitFound(int count) throws InterruptedException {
        // Same polling limit as elsewhere, about five seconds; the exact-count assertion also
        // fails on extra finds.
        for (int i = 0; i < 500 && found.size() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, found.size());
    }

    @Test
    public void findsBroadcastersOverWifiAndBleUntilStopped() throws Exception {
        NearbyEngineService b = client("app.scanner", 10601, GROUP_1);
        assertEquals(0, b.startScan("svc.chat", callback, new ScanOption()));

        wifiBroadcast("A1", "Alice", "svc.chat", 4567);
        waitFound(1);
        assertEquals("A1|Alice|svc.chat", found.get(0));
        NearbyEndpoint alice = EngineHolder.getFoundEndpoint("A1");
        // The found record keeps the Wi-Fi address and port, which the connection side needs to
        // reach the broadcaster.
        assertEquals(InetAddress.getLoopbackAddress().getHostAddress(), alice.getIpAddress());
        assertEquals(4567, alice.getPort());

        ScanCallback ble = bleCallback();
        ble.onScanResult(1, bleResult("C3", "Carol", "svc.chat", "11:22:33:44:55:66", (byte) 4));
        waitFound(2);
        assertEquals("C3|Carol|svc.chat", found.get(1));
        assertEquals("11:22:33:44:55:66", EngineHolder.getFoundEndpoint("C3").getBleMacAddress());

        b.stopScan("svc.chat");
        // stopScan removes the BLE callback; the old callback object is still used below to check
        // that later results are ignored.
        assertTrue(shadowOf(scanner()).getScanCallbacks().isEmpty());
        wifiBroadcast("D4", "Dave", "svc.chat", 1);
        ble.onScanResult(1, bleResult("E5", "Eve", "svc.chat", "11:22:33:44:55:77", (byte) 4));
        // Fixed wait, since nothing is expected to arrive: after 200 ms the list must still hold
        // only the two finds made before the stop.
        Thread.sleep(200);
        assertEquals(2, found.size());
    }

    /** The analytics events (each sent encrypted, then plain) of the scan-time report. */
    private static List<Map<String, String>> scanInfoEvents() {
        List<Map<String, String>> events = new java.util.ArrayList<>();
        // Keeps only events whose apiName is the scan-info report, from the "nearby" analytics
        // instance.
        for (HiAnalyticsInstance.Event event : HiAnalyticsInstance.getInstanceByTag("nearby").getEvents(1)) {
            if ("nearby.discovery.scanInfo".equals(event.params.get("apiName"))) {
                events.add(event.params);
            }
        }
        return events;
    }

    @Test
    public void firstFindOfAScanReportsTheScanTimeOnce() throws Exception {
        NearbyEngineService b = client("app.stats", 10607, GROUP_1);
        assertEquals(0, b.startScan("svc.stats", callback, new ScanOption()));
        // Counted after startScan, so only events caused by the find below are compared.
        int before = scanInfoEvents().size();
        // The 20 ms wait before the broadcaster appears gives the lower bound asserted on
        // scanTime.
        Thread.sleep(20);
        wifiBroadcast("S1", "Sam", "svc.stats", 4600);
        waitFound(1);
        // the report follows the find on the discovery thread
        for (int i = 0; i < 500 && scanInfoEvents().size() < before + 2; i++) {
            Thread.sleep(10);
        }
        List<Map<String, String>> events = scanInfoEvents();
        assertEquals(before + 2, events.size());
        // The last event is the plain copy, so its fields can be read as text.
        Map<String, String> plain = events.get(events.size() - 1);
        assertEquals("app.stats", plain.get("packageName"));
        assertEquals("WIFI", plain.get("channelType"));
        assertTrue(Long.parseLong(plain.get("scanTime")) >= 20);

        // A second find in the same scan, this time over BLE, adds no report events.
        bleCallback().onScanResult(1, bleResult("T2", "Tom", "svc.stats", "11:22:33:44:55:BB", (byte) 4));
        waitFound(2);
        assertEquals(before + 2, scanInfoEvents().size());
        b.stopScan("svc.stats");
    }

    @Test
    public void bluetoothOffOrMissingPermissionRefusesTheScan() throws Exception {
        // No location permission: the scan is refused with 8014.
        NearbyEngineService noLocation = client("app.noloc", 10602, Arrays.copyOf(GROUP_1, 4));
        assertEquals(8014, noLocation.startScan("svc.refused", callback, new ScanOption()));
        // BLUETOOTH missing but everything else granted: refused with 8016.
        NearbyEngineService noBluetooth = client("app.nobt", 10603, Arrays.copyOfRange(GROUP_1, 1, 6));
        assertEquals(8016, noBluetooth.startScan("svc.refused", callback, new ScanOption()));

        shadowOf(adapter).setEnabled(false);
        // All permissions granted, but the adapter is off: refused with 8020.
        NearbyEngineService all = client("app.off", 10604, GROUP_1);
        assertEquals(8020, all.startScan("svc.refused", callback, new ScanOption()));
    }

    @Test
    public void oneEndpointOnBothMediaIsReportedOnceAndKeepsBothWays() throws Exception {
        NearbyEngineService b = client("app.both", 10605, GROUP_1);
        assertEquals(0, b.startScan("svc.both", callback, new ScanOption()));
        wifiBroadcast("F6", "Fred", "svc.both", 7000);
        waitFound(1);
        ScanCallback ble = bleCallback();
        // Same id F6 over BLE: no second onFound, but the stored endpoint gains the MAC while
        // keeping the Wi-Fi port.
        ble.onScanResult(1, bleResult("F6", "Fred", "svc.both", "11:22:33:44:55:88", (byte) 4));
        // another service's advertisement, and a HiBeacon of another type, are not Nearby finds
        ble.onScanResult(1, bleResult("G7", "Gus", "svc.other", "11:22:33:44:55:99", (byte) 4));
        ble.onScanResult(1, bleResult("H8", "Hal", "svc.both", "11:22:33:44:55:AA", (byte) 3));
        Thread.sleep(200);
        assertEquals(Arrays.asList("F6|Fred|svc.both"), found);
        NearbyEndpoint fred = EngineHolder.getFoundEndpoint("F6");
        assertEquals(7000, fred.getPort());
        assertEquals("11:22:33:44:55:88", fred.getBleMacAddress());
        // Device type 5 after both media have reported the same endpoint.
        assertEquals(5, fred.getDeviceType());
        // The type-3 beacon leaves no stored endpoint at all, not just no callback.
        assertNull(EngineHolder.getFoundEndpoint("H8"));
        b.stopScan("svc.both");
    }

    @Test
    public void bleScanFollowsTheScreen() throws Exception {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // The screen is set off before the scan starts.
        shadowOf(power).setIsInteractive(false);
        NearbyEngineService b = client("app.screen", 10606, GROUP_1);
        assertEquals(0, b.startScan("svc.screen", callback, new ScanOption()));
        // started while the screen is off: kept, but scanning waits for the screen
        assertTrue(shadowOf(scanner()).getScanCallbacks().isEmpty());
        shadowOf(power).setIsInteractive(true);
        // The broadcast reaches the engine's receiver only when the main looper is idled, so each
        // change is followed by idle().
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        ScanCallback ble = bleCallback();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(scanner()).getScanCallbacks().isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Turning the screen on again registers the same callback object, so the scan resumes and
        // is not rebuilt.
        assertEquals(ble, bleCallback());
        b.stopScan("svc.screen");
    }

    @Test
    public void packedAdvertisementFitsAndReadsBack() {
        // 12 header bytes leave 11 for the name: a 3-byte character that does not fit is dropped whole
        MessageHeader header = new MessageHeader((byte) 0, (byte) 2, "svc.pack", "K9", "ABCDEFGHI\u4e2d\u4e2d",
            new MessagePayload(MediumType.WIFI));
        // 12 header bytes plus the 9 ASCII bytes that fit give 21.
        byte[] packed = new AdvertisingPacker(header).pack();
        assertEquals(21, packed.length);
        MessageHeader back = AdvertisingPacker.unpack(packed, "svc.pack");
        // The accessors return the endpoint id through getSenderName and the truncated name
        // through getReceiverId.
        assertEquals("K9", back.getSenderName());
        assertEquals("ABCDEFGHI", back.getReceiverId());
        assertEquals(2, back.getSubType());
        assertEquals(MediumType.WIFI, back.getPayload().getMediums());
        // The service id given to unpack has to match the packed one; any other gives null.
        assertNull(AdvertisingPacker.unpack(packed, "svc.other"));
    }
}
