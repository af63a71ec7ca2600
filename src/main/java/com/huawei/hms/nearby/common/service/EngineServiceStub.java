/*
 * Declares the calls the nearby engine service answers, as an abstract Binder.
 * ServiceStub.asInterface hands a bound binder back as this type by a plain cast, and
 * NearbyDelegate makes the calls, turning the SDK's listeners into the callbacks passed here. The
 * delegate treats a status of 0 from the int-returning calls as success and only then keeps state.
 */
package com.huawei.hms.nearby.common.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.hms.nearby.common.AppAuthInfo;
import com.huawei.hms.nearby.discovery.BroadcastOption;
import com.huawei.hms.nearby.discovery.ConnectCallback;
import com.huawei.hms.nearby.discovery.DiscoveryCallback;
import com.huawei.hms.nearby.discovery.ScanOption;
import com.huawei.hms.nearby.transfer.Data;
import com.huawei.hms.nearby.transfer.TransferCallback;
import com.huawei.hms.nearby.wifishare.WifiShareCallback;

import java.util.List;

/**
 * The binder side of the engine service: the calls a client makes on it.
 */
public abstract class EngineServiceStub extends Binder {
    public abstract void registerClient(IBinder token, AppAuthInfo authInfo);

    public abstract void unregisterClient(IBinder token);

    /**
     * NearbyDelegate passes a null callback when the caller gave no listener, and keeps serviceId
     * for stopScan only when this returns 0.
     */
    public abstract int startScan(String serviceId, DiscoveryCallback callback, ScanOption scanOption)
            throws RemoteException;

    /**
     * serviceId is the one from the delegate's last scan that returned 0, or null when none has.
     */
    public abstract void stopScan(String serviceId) throws RemoteException;

    /**
     * On 0 the delegate keeps name and listener, which stopBroadcast and the delegate's connect
     * then reuse.
     */
    public abstract int startBroadcast(String name, String serviceId, ConnectCallback connectCallback,
                                       BroadcastOption broadcastOption) throws RemoteException;

    public abstract void stopBroadcast(String name) throws RemoteException;

    public abstract int requestConnect(String name, String remoteEndpointId, ConnectCallback connectCallback)
            throws RemoteException;

    public abstract int acceptConnect(String endpointId, TransferCallback callback) throws RemoteException;

    public abstract int rejectConnect(String endpointId) throws RemoteException;

    public abstract void disconnect(String endpointId) throws RemoteException;

    /**
     * NearbyDelegate.stopAll calls this after stopScan and stopBroadcast.
     */
    public abstract void disconnectAll() throws RemoteException;

    public abstract int sendData(List<String> receivers, Data data) throws RemoteException;

    public abstract int cancelDataTransfer(long dataId) throws RemoteException;

    public abstract void startWifiShare(String packageName, WifiShareCallback callback) throws RemoteException;

    public abstract void stopWifiShare() throws RemoteException;

    public abstract void resetWifiShare() throws RemoteException;
}
