/*
 * Runs one advertising session over up to three transports (Wi‑Fi, Bluetooth BR and BLE), each
 * chosen by a config flag read once in the constructor. Callers must call setup first, because the
 * Wi‑Fi and BR servers get the service and callback info it stores. startAdvertising starts Wi‑Fi,
 * then BR before BLE, and succeeds if any transport does; stopAdvertising undoes it. The Bluetooth
 * start and stop steps run under one lock. suspendBrAdvertiser and restoreBrAdvertiser stop and
 * restart only the BR advertiser and leave the BR server running.
 */
package com.huawei.hms.nearby;

public class NearbyAdvertiser {

    private BleAdvertiser bleAdvertiser;

    private BleAdvertiseCallback bleCallback;

    private WifiAdvertiser wifiAdvertiser;

    private BrAdvertiser brAdvertiser;

    private BrAdvertiseListener listener;

    private BrConnectionServer brServer;

    private String deviceId;

    private AdvertiseParams params;

    private AdvertiseServiceInfo serviceInfo;

    private AdvertiseCallbackInfo callbackInfo;

    /**
     * Volatile because releaseBrServer and isAdvertising may read it outside the lock.
     */
    private volatile boolean advertising;

    /**
     * Guarded by lock. It is set once Bluetooth starting begins, so it stays true even if BR and
     * BLE both fail, and stop will still run their stop paths.
     */
    private boolean bluetoothAdvertising;

    private boolean wifiEnabled;

    private boolean bleEnabled;

    private boolean brEnabled;

    /**
     * A copy of the shared BR-open flag taken at construction. Later setBrOpen calls change the
     * shared config but not this field.
     */
    private boolean brOpen;

    private int type;

    private final Object lock = new Object();

    public NearbyAdvertiser(AdvertiseParams params, BrAdvertiseListener listener, int type) {
        this.bleCallback = new NearbyAdvertiserStateListener(this);
        this.params = params;
        this.deviceId = params.getDeviceId();
        BluetoothConfig bluetoothConfig = BluetoothConfig.getInstance();
        this.brEnabled = bluetoothConfig.isBrEnabled();
        this.bleEnabled = bluetoothConfig.isBleEnabled();
        this.wifiEnabled = bluetoothConfig.isWifiEnabled();
        this.brOpen = bluetoothConfig.isBrOpen();
        this.listener = listener;
        this.type = type;
    }

    private int startBleAdvertising() {
        // The log treats this fixed address as the placeholder returned when the app may not read
        // the adapter address. BLE is then skipped and reports -1.
        String brAddress = LocalBluetoothAdapter.getInstance().getLocalAddress();
        if (brAddress.equals("02:00:00:00:00:00")) {
            NearbyLog.warn("NearbyAdvertiser", "startBleAdvertising: no permission to get Local BR Address.");
            return -1;
        }
        bleAdvertiser = new BleAdvertiser();
        boolean isSuccess = bleAdvertiser.startAdvertising(params);
        NearbyLog.info("NearbyAdvertiser", "startBleAdvertising: " + isSuccess);
        return isSuccess ? 0 : -1;
    }

    private int startBrAdvertising() {
        // The BR-open flag being set at construction is taken to mean another app holds BR
        // advertising. BR is then refused before any server is built.
        if (brOpen) {
            NearbyLog.info("NearbyAdvertiser", "startBrAdvertising: Br is advertising for another app.");
            return -1;
        }
        brServer = new BrConnectionServer(
            listener, params.getAdvertiseOption().getStrategy(), type);
        int errorcode = brServer.start(serviceInfo, deviceId, callbackInfo);
        // When the server fails to start, it is stopped and no BrAdvertiser is made, so
        // stopBrAdvertising only has the server to stop.
        if (errorcode != 0) {
            brServer.stop();
            NearbyLog.info("NearbyAdvertiser",
                "startBrAdvertising: BrConnectionServer start failed, startResult = " + errorcode);
            return -1;
        }
        brAdvertiser = new BrAdvertiser();
        boolean isSuccess = brAdvertiser.startAdvertising(params);
        NearbyLog.info("NearbyAdvertiser", "startBrAdvertising: " + isSuccess);
        // The shared flag is set whatever isSuccess is, so a failed BR advertise still marks BR as
        // open in the config.
        BluetoothConfig.getInstance().setBrOpen(true);
        return isSuccess ? 0 : -1;
    }

    final int startBrAndBleAdvertising() {
        if (!BluetoothConfig.getInstance().isBtSupported()) {
            NearbyLog.info("NearbyAdvertiser", "startBrAndBLEAdvertising: Not support BT.");
            return -1;
        }

        int brResult = -1;
        int bleResult = -1;
        // The lock makes the check of bluetoothAdvertising and the BR/BLE starts one step, so two
        // concurrent calls cannot both start.
        synchronized (lock) {
            if (bluetoothAdvertising) {
                NearbyLog.info("NearbyAdvertiser", "startBrAndBLEAdvertising: Bluetooth is already advertising.");
                return 0;
            }
            // The monitor is registered before the adapter check, so the state listener is in
            // place even when Bluetooth is off.
            AdvertiseMonitor.getInstance().register(bleCallback, AdvertiseMonitor.MASK_BLUETOOTH);
            if (!LocalBluetoothAdapter.getInstance().isEnabled()) {
                NearbyLog.info("NearbyAdvertiser", "startBrAndBLEAdvertising: BT disabled.");
                // A disabled adapter that is turning on counts as success (0), yet
                // bluetoothAdvertising stays false.
                return LocalBluetoothAdapter.getInstance().isTurningOn()
                    ? 0
                    : -1;
            }
            bluetoothAdvertising = true;
            if (brEnabled) {
                brResult = startBrAdvertising();
            }
            if (bleEnabled) {
                bleResult = startBleAdvertising();
            }
        }
        // Any one success is enough. For example, brResult -1 with bleResult 0 returns 0. A
        // transport that is switched off keeps its -1.
        if (brResult != 0 && bleResult != 0) {
            return -1;
        }
        return 0;
    }

    private int startWifiAdvertising() {
        wifiAdvertiser = new WifiAdvertiser(listener, params.getAdvertiseOption().getStrategy(), type);
        int port = wifiAdvertiser.start(serviceInfo, deviceId, callbackInfo);
        // A listen port of 0 means the Wi‑Fi server has no socket, so nothing is advertised.
        if (port == 0) {
            NearbyLog.info("NearbyAdvertiser", "WifiAdvertiser StartBroadcasting: listen port is 0");
            return -1;
        }
        if (!WifiAdvertiseManager.getInstance().startAdvertising(params, port)) {
            // The Wi‑Fi server already listens, so it is stopped when advertising over the manager
            // fails.
            wifiAdvertiser.stop();
            return -1;
        }
        return 0;
    }

    private void stopBrAdvertising() {
        if (brServer != null) {
            brServer.stop();
        }
        // The BR server is always stopped, but the advertiser and the shared flag are reset only
        // when BR was not open at construction.
        if (!brOpen) {
            boolean result = false;
            if (brAdvertiser != null) {
                result = brAdvertiser.stopAdvertising();
                this.brAdvertiser = null;
            }
            BluetoothConfig.getInstance().setBrOpen(false);
            NearbyLog.info("NearbyAdvertiser", "stopBRAdvertising: result = " + result);
        }
    }

    private void stopBleAdvertising() {
        // Uses the same placeholder-address check as startBleAdvertising. No BLE stop is tried
        // when the address cannot be read.
        if (LocalBluetoothAdapter.getInstance().getLocalAddress().equals("02:00:00:00:00:00")) {
            NearbyLog.warn("NearbyAdvertiser", "no permission to get Local BR Address.");
        } else {
            boolean result = false;
            if (bleAdvertiser != null) {
                result = bleAdvertiser.stopAdvertising(deviceId);
                this.bleAdvertiser = null;
            }
            NearbyLog.info("NearbyAdvertiser", "BleAdvertiser stopAdvertising result = " + result);
        }
    }

    final void stopBrAndBleAdvertising() {
        synchronized (lock) {
            if (!bluetoothAdvertising) {
                NearbyLog.info("NearbyAdvertiser", "stopBrAndBLEAdvertising: Bluetooth is not advertising.");
                return;
            }
            if (brEnabled) {
                stopBrAdvertising();
            }
            if (bleEnabled) {
                stopBleAdvertising();
            }
            bluetoothAdvertising = false;
        }
    }

    private void stopWifiAdvertising() {
        if (wifiAdvertiser != null) {
            wifiAdvertiser.stop();
        }
        NearbyLog.info(
                "NearbyAdvertiser",
                "stopWifiAdvertising: result=" + WifiAdvertiseManager.getInstance().stopAdvertising(deviceId));
    }

    public void releaseBrServer() {
        // The BR server is kept for as long as the session is marked advertising. It is released
        // only once stopAdvertising has cleared the flag.
        if (brServer != null && !advertising) {
            brServer.release();
            brServer = null;
        }
    }

    public void setup(AdvertiseServiceInfo serviceInfo, AdvertiseCallbackInfo callbackInfo) {
        this.serviceInfo = serviceInfo;
        this.callbackInfo = callbackInfo;
    }

    public boolean isAdvertising() {
        return advertising;
    }

    public void restoreBrAdvertiser() {
        if (brOpen) {
            NearbyLog.info("NearbyAdvertiser", "restoreBrAdvertiser: mIsBrOpen = true.");
        } else if (!brEnabled) {
            NearbyLog.info("NearbyAdvertiser", "restoreBrAdvertiser: mIsBrEnable = false.");
        } else {
            brAdvertiser = new BrAdvertiser();
            boolean result = this.brAdvertiser.startAdvertising(this.params);
            NearbyLog.info("NearbyAdvertiser", "restoreBrAdvertiser, result=" + result);
        }
    }

    public int startAdvertising() {
        // Set before any transport starts, and left true even when every transport fails and -1 is
        // returned.
        advertising = true;
        int wifiResult = -1;
        int brBleResult = -1;
        if (wifiEnabled) {
            wifiResult = startWifiAdvertising();
        }
        if (bleEnabled || brEnabled) {
            brBleResult = startBrAndBleAdvertising();
        }
        // For example, with Wi‑Fi off and BLE on and working, wifiResult stays -1, brBleResult is
        // 0, and the call returns 0.
        if ((brBleResult == 0) || (wifiResult == 0)) {
            return 0;
        } else {
            return -1;
        }
    }

    public void stopAdvertising() {
        // Unregistering first stops state callbacks from reaching this advertiser while its
        // transports are being stopped.
        AdvertiseMonitor.getInstance().unregister(bleCallback);
        advertising = false;

        if (bleEnabled || brEnabled) {
            stopBrAndBleAdvertising();
        }
        if (wifiEnabled) {
            stopWifiAdvertising();
        }
    }

    /**
     * Stops only the BR advertiser and keeps brServer running, so restoreBrAdvertiser can start
     * advertising again without a new server.
     */
    public void suspendBrAdvertiser() {
        if (brOpen) {
            NearbyLog.info("NearbyAdvertiser", "suspendBrAdvertiser: mIsBrOpen = true.");
            return;
        }
        if (!this.brEnabled) {
            NearbyLog.info("NearbyAdvertiser", "suspendBrAdvertiser: mIsBrEnable = false.");
            return;
        }
        if (this.brAdvertiser == null) {
            NearbyLog.info("NearbyAdvertiser", "suspendBrAdvertiser: mBrAdvertiser = null.");
            return;
        }

        boolean ret = this.brAdvertiser.stopAdvertising();
        NearbyLog.info("NearbyAdvertiser", "suspendBrAdvertiser, result=" + ret);
        this.brAdvertiser = null;
    }
}
