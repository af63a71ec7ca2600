/*
 * Process-wide BLE advertiser that broadcasts a HiBeaconAdvData payload as service data under a
 * fixed service UUID. Each HiBeaconAdvCallback owns one AdvertiseTask, kept in advertiseTasks and
 * guarded by that map's monitor. The task's callback is the object the platform advertiser is
 * started and stopped with, so stopping needs the same HiBeaconAdvCallback that was used to start.
 */
package com.huawei.hms.nearby;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.HashMap;
import java.util.Map;

/**
 * DISC_HIBEACON模式Peripheral端
 */
public final class HiBeaconPeripheral {
    private static final String TAG = "HiBeaconPeripheral";
    @SuppressLint("StaticFieldLeak")
    private static volatile HiBeaconPeripheral instance;

    /**
     * Cached after the first non-null lookup; until then each call asks the default adapter again.
     */
    private BluetoothLeAdvertiser leAdvertiser;

    /**
     * Keyed by the caller's callback; an entry stays until stopAdvertising for that callback,
     * including after a start that threw.
     */
    private final Map<HiBeaconAdvCallback, AdvertiseTask> advertiseTasks = new HashMap<>();

    /**
     * 获取HiBeaconPeripheral的实例
     *
     * @return HiBeaconPeripheral
     */
    @SuppressLint("NewApi")
    public static HiBeaconPeripheral getInstance() {
        // Below API 21 no instance is ever created, so null is returned there.
        if (Build.VERSION.SDK_INT < 21) {
            Logger.error(TAG, "can not get instance for sdk lower than 21");
            return instance;
        }
        if (instance == null) {
            instance = new HiBeaconPeripheral();
        }
        return instance;
    }

    private BluetoothLeAdvertiser getLeAdvertiser() {
        if (leAdvertiser != null) {
            return leAdvertiser;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            leAdvertiser = adapter.getBluetoothLeAdvertiser();
        }
        return leAdvertiser;
    }

    /**
     * HiBeacon模式停止BLE广播
     *
     * @param advCallback - 广播结果回调
     */
    public void stopAdvertising(HiBeaconAdvCallback advCallback) {
        // With no advertiser the map is not touched.
        if (getLeAdvertiser() == null) {
            return;
        }
        synchronized (advertiseTasks) {
            // An unknown callback returns without calling the platform advertiser.
            AdvertiseTask task = advertiseTasks.get(advCallback);
            if (task == null) {
                return;
            }
            advertiseTasks.remove(advCallback);
            try {
                Logger.info(TAG, "call mLeAdvertiser.stopAdvertising");
                // The task's own callback is passed, matching the one given to startAdvertising
                // for this entry.
                leAdvertiser.stopAdvertising(task.getCallback());
            } catch (IllegalStateException ex) {
                Logger.error(TAG, "call mLeAdvertiser.stopAdvertising IllegalStateException");
            }
        }
    }

    /**
     * HiBeacon模式开始BLE广播
     *
     * @param advData - 播发的分享编码
     * @param advCallback - 广播结果回调
     */
    public void startAdvertising(HiBeaconAdvData advData, HiBeaconAdvCallback advCallback) {
        if (getLeAdvertiser() == null) {
            return;
        }
        synchronized (advertiseTasks) {
            // The same callback's earlier advertisement is stopped, or it could never be stopped.
            stopAdvertising(advCallback);
            // Low-latency mode at high transmit power, connectable, with a timeout of 0, which
            // keeps advertising on until it is stopped.
            AdvertiseSettings advSettings =
                new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).setConnectable(true).setTimeout(0)
                    .build();
            AdvertiseTask task = new AdvertiseTask(advCallback);
            // The task is registered before the platform call, so stopAdvertising can reach it
            // whatever the start outcome.
            advertiseTasks.put(advCallback, task);
            AdvertiseTask.AdvertiseTaskCallback callback = task.getCallback();
            ParcelUuid serviceId = ParcelUuid.fromString("0000fdee-0000-1000-8000-00805f9b34fb");
            // The payload travels as service data under the same UUID that HiBeaconCentral filters
            // on.
            AdvertiseData bleAdvData =
                new AdvertiseData.Builder().addServiceData(serviceId, advData.getPayload()).build();
            try {
                Logger.info(TAG, "call mLeAdvertiser.startAdvertising");
                leAdvertiser.startAdvertising(advSettings, bleAdvData, callback);
            } catch (IllegalStateException ex) {
                Logger.error(TAG, "call mLeAdvertiser.startAdvertising IllegalStateException");
            }
        }
    }
}
