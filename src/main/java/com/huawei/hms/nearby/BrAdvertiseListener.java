package com.huawei.hms.nearby;

import android.bluetooth.BluetoothSocket;

import java.net.Socket;

/**
 * Hears the connections a broadcast's servers accept (BrConnectionServer over RFCOMM,
 * WifiAdvertiser over TCP) and takes the connected socket from there. Each call carries the
 * server's strategy and type, the advertised service, this device's id and the broadcast's owner.
 * Called on the server's accept thread; the server goes on listening.
 */
public interface BrAdvertiseListener {
    void onBrConnected(BluetoothSocket socket, int strategy, int type, AdvertiseServiceInfo settings, String deviceId,
        AdvertiseCallbackInfo callbackInfo);

    void onWifiConnected(Socket socket, int strategy, int type, AdvertiseServiceInfo settings, String deviceId,
        AdvertiseCallbackInfo callbackInfo);
}
