package com.huawei.hms.nearby;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The GATT servers of this device's broadcasts, one per key (the broadcast's sender id). Each
 * offers the given characteristics in one primary fdee service; the system calls the server's
 * callback with onServiceAdded and with the peers' read requests.
 */
public final class GattServer {
    private static final String TAG = "GattServer";

    private static final UUID SERVICE_UUID = UUID.fromString("0000fdee-0000-1000-8000-00805f9b34fb");

    private static final GattServer INSTANCE = new GattServer();

    /** Open servers by key. */
    final Map<String, BluetoothGattServer> servers = new HashMap<>();

    private GattServer() {
    }

    public static GattServer getInstance() {
        return INSTANCE;
    }

    /** A server still open under the key is closed first. */
    public synchronized void openServer(List<BluetoothGattCharacteristic> characteristics,
        BluetoothGattServerCallback callback, String key) {
        Context context = AppContextHolder.getContext();
        BluetoothManager manager =
            context == null ? null : (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            Logger.error(TAG, "openServer: no Bluetooth manager");
            return;
        }
        closeServer(key);
        BluetoothGattServer server = manager.openGattServer(context, callback);
        if (server == null) {
            Logger.error(TAG, "openServer: the system gave no GATT server");
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        servers.put(key, server);
        boolean added = server.addService(service);
        Logger.info(TAG, "openServer: service added " + added);
    }

    public synchronized void closeServer(String key) {
        BluetoothGattServer server = servers.remove(key);
        if (server == null) {
            return;
        }
        server.clearServices();
        server.close();
        Logger.info(TAG, "closeServer done");
    }

    /** Answers a read request on the key's server with the value, at offset 0. */
    public synchronized void sendResponse(BluetoothDevice device, int requestId, byte[] value, String key) {
        BluetoothGattServer server = servers.get(key);
        if (server == null) {
            Logger.error(TAG, "sendResponse: no server open");
            return;
        }
        server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value);
    }
}
