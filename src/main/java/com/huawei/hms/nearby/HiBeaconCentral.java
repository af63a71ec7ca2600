/*
 * Process-wide BLE scanner that matches advertisements carrying service data under one fixed
 * service UUID, optionally limited to one device address. Each caller's ScanResultListener gets
 * its own ScanTask in scanTasks. Callers that do not allow screen-off scanning are also kept in
 * scanRequests, and while that map is non-empty a screen-state callback is registered with
 * AdvertiseMonitor. Screen-off stops those scans and screen-on restarts them with freshly built
 * filters, while the other scans keep running. After the scanner check, map changes and scanner
 * calls run under one lock.
 */
package com.huawei.hms.nearby;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DISC_HIBEACON模式Central端
 */
public final class HiBeaconCentral {
    private static final String TAG = "HiBeaconCentral";
    @SuppressLint("StaticFieldLeak")
    private static volatile HiBeaconCentral instance;
    /**
     * Guards scanTasks, scanRequests and the scanner calls, so concurrent start, stop and screen
     * updates see the two maps in step.
     */
    private final Object lock = new Object();
    /**
     * 为每个Scan请求都创建一个扫描任务，支持多个调用方同时scan
     */
    private final Map<ScanResultListener, ScanTask> scanTasks = new HashMap<>();
    /**
     * 需随屏幕状态启停的Scan请求列表
     */
    private final Map<ScanResultListener, ShareConfig> scanRequests = new HashMap<>();
    /**
     * Refreshed from the default adapter by getLeScanner on each start, stop and screen update.
     */
    private BluetoothLeScanner leScanner;
    /**
     * Non-null exactly while registered with AdvertiseMonitor; both register and unregister
     * require a context from ContextHolder.
     */
    private ScreenStateCallback screenStateCallback;

    private HiBeaconCentral() {
    }

    /**
     * 获取HiBeaconCentral的实例
     *
     * @return HiBeaconCentral
     */
    @SuppressLint("NewApi")
    public static HiBeaconCentral getInstance() {
        // Below API 21 no instance is ever created, so null is returned on such devices.
        if (Build.VERSION.SDK_INT < 21) {
            Logger.error(TAG, "can not get instance for sdk lower than 21");
            return instance;
        }
        if (instance == null) {
            instance = new HiBeaconCentral();
        }
        return instance;
    }

    private void updateScanForScreenState(boolean screenOn) {
        Logger.info(TAG, "updateScanForScreenState : " + screenOn);
        // With no scanner nothing is started or stopped, and the stored requests are left as they
        // are.
        if (getLeScanner() == null) {
            return;
        }
        synchronized (lock) {
            // Only requests in scanRequests are touched; scans started with screen-off scanning
            // allowed keep running.
            if (!screenOn) { // 熄屏时停止所有随屏幕状态启停的扫描
                for (ScanResultListener listener : scanRequests.keySet()) {
                    ScanTask task = scanTasks.get(listener);
                    // A request whose task is gone is skipped.
                    if (task == null) {
                        continue;
                    }
                    try {
                        Logger.info(TAG, "call mLeScanner.stopScan");
                        leScanner.stopScan(task.getCallback());
                    } catch (IllegalStateException ex) {
                        Logger.error(TAG, "call mLeScanner.stopScan IllegalStateException");
                    }
                }
            } else { // 屏幕状态恢复后，重新下发Scan任务
                for (Map.Entry<ScanResultListener, ShareConfig> entry : scanRequests.entrySet()) {
                    ScanResultListener listener = entry.getKey();
                    ScanTask task = scanTasks.get(listener);
                    if (task == null) {
                        continue;
                    }
                    // The filter is rebuilt from the stored ShareConfig by the same rules as in
                    // startHiBeaconScan. The task's existing callback is reused, so a later
                    // stopHiBeaconScan stops this restarted scan.
                    ParcelUuid serviceId = ParcelUuid.fromString("0000fdee-0000-1000-8000-00805f9b34fb");
                    ShareConfig config = entry.getValue();
                    ScanFilter.Builder builder = new ScanFilter.Builder().setServiceData(serviceId, new byte[] {0},
                        new byte[] {0});
                    if (config != null && config.getSsid() != null) {
                        builder = builder.setDeviceAddress(config.getSsid());
                    }
                    ScanFilter filter = builder.build();
                    List<ScanFilter> filters = new ArrayList<>(1);
                    filters.add(filter);
                    try {
                        Logger.info(TAG, "call mLeScanner.startScan");
                        leScanner.startScan(filters, buildScanSettings(), task.getCallback());
                    } catch (IllegalStateException ex) {
                        Logger.error(TAG, "call mLeScanner.startScan IllegalStateException");
                    }
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private ScanSettings buildScanSettings() {
        final ScanSettings.Builder builder;
        // API 26 and later also report extended advertisements through setLegacy(false) and
        // deliver every match with the most advertisements per filter. API 23 to 25 get the same
        // match settings without the legacy flag, and older levels only set low-latency mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder =
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setLegacy(false)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder =
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
        } else {
            builder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        }
        // A report delay of 0 delivers each result as it arrives instead of in batches.
        return builder.setReportDelay(0).build();
    }

    private BluetoothLeScanner getLeScanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            // Re-read on every call; with no adapter the last cached scanner is returned, which
            // may be null.
            leScanner = adapter.getBluetoothLeScanner();
        }
        return leScanner;
    }

    private void registerScreenStateCallback() {
        // Registers at most once, and with no context from ContextHolder no callback is
        // registered, so screen changes are not tracked.
        if (screenStateCallback == null && ContextHolder.getContext() != null) { // 首次发起扫描需要注册屏幕状态监听
            Logger.info(TAG, "registerScreenStateChange");
            screenStateCallback = new ScreenStateCallback();
            AdvertiseMonitor.getInstance().register(screenStateCallback, AdvertiseMonitor.MASK_SCREEN);
        }
    }

    private void unregisterScreenStateCallback() {
        if (screenStateCallback != null && ContextHolder.getContext() != null) { // 所有扫描结束后，需要取消注册屏幕状态监听
            Logger.info(TAG, "unRegisterScreenStateChange");
            AdvertiseMonitor.getInstance().unregister(screenStateCallback);
            screenStateCallback = null;
        }
    }

    /**
     * 停止BLE扫描
     *
     * @param scanListener 发起扫描时使用的扫描结果监听
     */
    public void stopHiBeaconScan(ScanResultListener scanListener) {
        if (getLeScanner() == null) {
            return;
        }
        synchronized (lock) {
            // An unknown listener returns without touching either map or the scanner.
            final ScanTask task = scanTasks.get(scanListener);
            if (task == null) {
                return;
            }
            scanTasks.remove(scanListener);
            scanRequests.remove(scanListener);
            // The screen callback is dropped once no screen-bound request is left, e.g. stopping
            // the second of two screen-bound scans unregisters it.
            if (scanRequests.isEmpty()) {
                unregisterScreenStateCallback(); // 所有扫描结束后，需要取消注册屏幕状态监听
            }
            Logger.debug(TAG, "[NEARBY_DISC]stop BLE Scan");
            try {
                Logger.info(TAG, "call mLeScanner.stopScan");
                // stopScan is called even for a scan never started because the screen was off; an
                // IllegalStateException is only logged.
                leScanner.stopScan(task.getCallback());
            } catch (IllegalStateException ex) {
                Logger.error(TAG, "call mLeScanner.stopScan IllegalStateException");
            }
        }
    }

    /**
     * 开启BLE扫描，提供参考ssid时只扫描该设备地址
     *
     * @param screenOffScan 是否允许熄屏扫描
     * @param reference 参考ssid
     * @param scanListener 扫描结果监听
     */
    public void startHiBeaconScan(boolean screenOffScan, ShareConfig reference, ScanResultListener scanListener) {
        Logger.info(TAG, "HiBeaconCentral startHiBeaconScan");
        if (getLeScanner() == null) {
            Logger.info(TAG, "HiBeaconCentral startHiBeaconScan");
            return;
        }
        synchronized (lock) {
            ParcelUuid serviceId = ParcelUuid.fromString("0000fdee-0000-1000-8000-00805f9b34fb");
            // Service data {0} with mask {0} compares no bits, so the filter accepts any service
            // data under this UUID.
            ScanFilter.Builder builder = new ScanFilter.Builder().setServiceData(serviceId, new byte[] {0},
                new byte[] {0});
            // When present, the reference's getSsid() value limits the scan to that device
            // address.
            if (reference != null && reference.getSsid() != null) {
                builder = builder.setDeviceAddress(reference.getSsid());
            }
            ScanFilter filter = builder.build();
            List<ScanFilter> filters = new ArrayList<>(1);
            filters.add(filter);
            ScanTask scanTask = new ScanTask(scanListener, reference, this);
            // A second start with the same listener replaces its task in the map.
            scanTasks.put(scanListener, scanTask);
            ScanTask.ScanTaskCallback callback = scanTask.getCallback();
            if (!screenOffScan) { // 禁用屏幕状态扫描的连接，需要额外记录并监听屏幕状态
                if (scanRequests.isEmpty()) { // 首个扫描任务时，需要注册屏幕状态监听
                    registerScreenStateCallback();
                }
                scanRequests.put(scanListener, reference);
                // The request stays recorded while the screen is off, so the screen-on update
                // starts it later with a rebuilt filter.
                if (!ScanPolicy.isScreenOn()) { // 熄屏期间，不做BLE扫描
                    Logger.info(TAG, "startHiBeaconScan when screen off without screenOffScan");
                    return;
                }
            }
            try {
                Logger.info(TAG, "call mLeScanner.startScan");
                leScanner.startScan(filters, buildScanSettings(), callback);
            } catch (IllegalStateException ex) {
                // A failed start undoes both map entries, drops the screen callback if no
                // screen-bound request remains, and reports 99 to the listener.
                Logger.info(TAG, "call mLeScanner.startScan IllegalStateException");
                scanTasks.remove(scanListener);
                scanRequests.remove(scanListener);
                if (scanRequests.isEmpty()) {
                    unregisterScreenStateCallback();
                }
                scanListener.onScanFailed(99);
            }
        }
    }

    private class ScreenStateCallback extends BleAdvertiseCallback {
        @Override
        public void onScreenStateChanged(boolean screenOn) {
            updateScanForScreenState(screenOn); // 屏幕状态发生变化时，更新Scan任务
        }

        @Override
        public String getName() {
            return TAG;
        }
    }
}
