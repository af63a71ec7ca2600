/*
 * Fans system state broadcasts out to listeners chosen by bit mask. register stores the callback
 * with its mask; when no receiver exists yet and the app context is set, it registers one receiver
 * for all five actions. unregister drops that receiver once the map is empty. For each broadcast,
 * dispatch picks the action's mask, collects the matching callbacks under the lock and calls them
 * outside it with a decoded value. The map, the receiver and its context are shared state guarded
 * by the instance lock.
 */
package com.huawei.hms.nearby;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands the system's screen, Bluetooth and Wi-Fi broadcasts to the registered callbacks whose mask
 * asks for them: 1 screen on/off, 4 Bluetooth adapter state, 32 Wi-Fi state, 64 Wi-Fi connection.
 * One receiver is registered on the app context with the first callback and dropped with the last.
 */
public final class AdvertiseMonitor {
    static final int MASK_SCREEN = 1;

    static final int MASK_BLUETOOTH = 4;

    static final int MASK_WIFI_STATE = 32;

    static final int MASK_WIFI_CONNECTION = 64;

    private static final String TAG = "AdvertiseMonitor";

    private static final AdvertiseMonitor INSTANCE = new AdvertiseMonitor();

    /**
     * Insertion-ordered, so callbacks are told in the order they were first registered;
     * registering again keeps the original position, since put on an existing key does not reorder
     * a LinkedHashMap.
     */
    private final Map<BleAdvertiseCallback, Integer> callbacks = new LinkedHashMap<>();

    /**
     * Kept so unregister removes the receiver from the same context it was registered on, even if
     * AppContextHolder's context changes later.
     */
    private Context registeredContext;

    private BroadcastReceiver receiver;

    private AdvertiseMonitor() {
    }

    public static AdvertiseMonitor getInstance() {
        return INSTANCE;
    }

    /** Registering a callback again replaces its mask. */
    public synchronized void register(BleAdvertiseCallback callback, int mask) {
        callbacks.put(callback, mask);
        Logger.info(TAG, "register " + callback.getName() + " mask " + mask);
        Context context = AppContextHolder.getContext();
        // If the app context is still null here, the callback is stored but no receiver exists
        // until a later register finds a context.
        if (receiver == null && context != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            receiver = new StateReceiver();
            registeredContext = context;
            context.registerReceiver(receiver, filter);
        }
    }

    public synchronized void unregister(BleAdvertiseCallback callback) {
        // Unknown callbacks return early, so a second unregister of the same callback cannot drop
        // the receiver.
        if (callbacks.remove(callback) == null) {
            return;
        }
        Logger.info(TAG, "unregister " + callback.getName());
        if (callbacks.isEmpty() && receiver != null) {
            registeredContext.unregisterReceiver(receiver);
            receiver = null;
            registeredContext = null;
        }
    }

    private synchronized List<BleAdvertiseCallback> callbacksFor(int mask) {
        List<BleAdvertiseCallback> result = new ArrayList<>();
        for (Map.Entry<BleAdvertiseCallback, Integer> entry : callbacks.entrySet()) {
            // Any overlapping bit matches, so a callback registered with 5 (1|4) is returned for
            // both screen (1) and Bluetooth (4) events.
            if ((entry.getValue() & mask) != 0) {
                result.add(entry.getKey());
            }
        }
        // A fresh list, so dispatch iterates it without holding the lock.
        return result;
    }

    /** Callbacks are told outside the monitor's lock, so they may register or unregister. */
    private void dispatch(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_SCREEN_OFF.equals(action)) {
            boolean screenOn = Intent.ACTION_SCREEN_ON.equals(action);
            for (BleAdvertiseCallback callback : callbacksFor(MASK_SCREEN)) {
                callback.onScreenStateChanged(screenOn);
            }
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A missing extra arrives as BluetoothAdapter.ERROR, or as WIFI_STATE_UNKNOWN for
            // Wi-Fi state, and is still dispatched rather than skipped.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            for (BleAdvertiseCallback callback : callbacksFor(MASK_BLUETOOTH)) {
                callback.onBluetoothStateChanged(state);
            }
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            for (BleAdvertiseCallback callback : callbacksFor(MASK_WIFI_STATE)) {
                callback.onWifiStateChanged(state);
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // A missing NetworkInfo counts as disconnected.
            boolean connected = info != null && info.isConnected();
            for (BleAdvertiseCallback callback : callbacksFor(MASK_WIFI_CONNECTION)) {
                callback.onWifiConnectionChanged(connected);
            }
        }
    }

    private final class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            dispatch(intent);
        }
    }
}
