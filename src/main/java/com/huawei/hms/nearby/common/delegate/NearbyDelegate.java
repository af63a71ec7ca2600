package com.huawei.hms.nearby.common.delegate;

import android.os.RemoteException;

import com.huawei.hms.nearby.WifiShare;
import com.huawei.hms.nearby.common.service.EngineServiceStub;
import com.huawei.hms.nearby.discovery.BroadcastOption;
import com.huawei.hms.nearby.discovery.ConnectCallback;
import com.huawei.hms.nearby.discovery.ConnectInfo;
import com.huawei.hms.nearby.discovery.ConnectListener;
import com.huawei.hms.nearby.discovery.ConnectResult;
import com.huawei.hms.nearby.discovery.DiscoveryCallback;
import com.huawei.hms.nearby.discovery.ScanEndpointInfo;
import com.huawei.hms.nearby.discovery.ScanListener;
import com.huawei.hms.nearby.discovery.ScanOption;
import com.huawei.hms.nearby.transfer.Data;
import com.huawei.hms.nearby.transfer.DataListener;
import com.huawei.hms.nearby.transfer.TransferCallback;
import com.huawei.hms.nearby.wifishare.WifiShareListener;

import java.util.List;

/**
 * Where NearbyWifiShareClient's calls go: the nearby service, run in this process (standalone) or
 * bound from the system (framework). The calls are the same on both; the SDK's listeners are
 * turned into the service's callbacks here. A service that can't be reached throws
 * RemoteException.
 */
public abstract class NearbyDelegate {
    /** The service id of the last scan started, handed back when it stops. */
    private volatile String scanServiceId;

    /** The name and listener of the last broadcast started; connect() requests under them. */
    private volatile String advertisingName;

    private volatile ConnectListener advertisingListener;

    private final WifiShare wifiShare = new WifiShare(this);

    protected abstract EngineServiceStub getService() throws RemoteException;

    public int startScan(String serviceId, ScanListener listener, ScanOption scanOption) throws RemoteException {
        int status = getService().startScan(serviceId, toDiscoveryCallback(listener), scanOption);
        if (status == 0) {
            scanServiceId = serviceId;
        }
        return status;
    }

    public void stopScan() throws RemoteException {
        getService().stopScan(scanServiceId);
    }

    public int startAdvertising(String name, String serviceId, ConnectListener listener,
                                BroadcastOption broadcastOption) throws RemoteException {
        int status = getService().startBroadcast(name, serviceId, toConnectCallback(listener), broadcastOption);
        if (status == 0) {
            advertisingName = name;
            advertisingListener = listener;
        }
        return status;
    }

    public void stopAdvertising() throws RemoteException {
        getService().stopBroadcast(advertisingName);
    }

    public int requestConnect(String name, String endpointId, ConnectListener listener) throws RemoteException {
        return getService().requestConnect(name, endpointId, toConnectCallback(listener));
    }

    /**
     * Requests a connection to the endpoint under the name and listener this client broadcasts
     * with; the client must be broadcasting.
     */
    public void connect(String endpointId) throws RemoteException {
        String name = advertisingName;
        if (name == null) {
            throw new IllegalStateException("connect needs a broadcast started first");
        }
        requestConnect(name, endpointId, advertisingListener);
    }

    public int acceptConnection(String endpointId, DataListener listener) throws RemoteException {
        return getService().acceptConnect(endpointId, toTransferCallback(listener));
    }

    public int rejectConnection(String endpointId) throws RemoteException {
        return getService().rejectConnect(endpointId);
    }

    public void disconnect(String endpointId) throws RemoteException {
        getService().disconnect(endpointId);
    }

    /** Ends everything with one endpoint: the same as disconnect. */
    public void stopEndpoint(String endpointId) throws RemoteException {
        disconnect(endpointId);
    }

    /** Stops the scan and the broadcast and drops every connection. */
    public void stopAll() throws RemoteException {
        stopScan();
        stopAdvertising();
        getService().disconnectAll();
    }

    public int sendPayload(List<String> endpointIds, Data data) throws RemoteException {
        return getService().sendData(endpointIds, data);
    }

    public int cancelPayload(long payloadId) throws RemoteException {
        return getService().cancelDataTransfer(payloadId);
    }

    public WifiShare getWifiShare() {
        return wifiShare;
    }

    /** The Wi-Fi share listeners by key; a later one under a key replaces the earlier. */
    private final java.util.Map<String, WifiShareListener> wifiShareListeners =
        new java.util.concurrent.ConcurrentHashMap<>();

    public void registerWifiShareListener(String key, WifiShareListener listener) throws RemoteException {
        wifiShareListeners.put(key, listener);
    }

    /** The service's Wi-Fi share callback: each result it reports reaches every registered listener. */
    protected com.huawei.hms.nearby.wifishare.WifiShareCallback toWifiShareCallback() {
        return new com.huawei.hms.nearby.wifishare.WifiShareCallback() {
            @Override
            public void onWifiShareResult(String endpointId, int statusCode) {
                for (WifiShareListener listener : wifiShareListeners.values()) {
                    listener.onShareResult(endpointId, statusCode);
                }
            }
        };
    }

    private static DiscoveryCallback toDiscoveryCallback(ScanListener listener) {
        if (listener == null) {
            return null;
        }
        return new DiscoveryCallback() {
            @Override
            public void onFound(String endpointId, ScanEndpointInfo scanEndpointInfo) {
                listener.onFound(endpointId, scanEndpointInfo);
            }
        };
    }

    private static ConnectCallback toConnectCallback(ConnectListener listener) {
        if (listener == null) {
            return null;
        }
        return new ConnectCallback() {
            @Override
            public void onEstablish(String endpointId, ConnectInfo connectInfo) {
                listener.onEstablish(endpointId, connectInfo);
            }

            @Override
            public void onResult(String endpointId, ConnectResult connectResult) {
                listener.onResult(endpointId, connectResult);
            }

            @Override
            public void onDisconnected(String endpointId) {
                listener.onDisconnected(endpointId);
            }
        };
    }

    private static TransferCallback toTransferCallback(DataListener listener) {
        if (listener == null) {
            return null;
        }
        return new TransferCallback() {
            @Override
            public void onReceived(String endpointId, Data data) {
                listener.onReceived(endpointId, data);
            }

            @Override
            public void onTransferUpdate(String endpointId, long dataId, int status, long totalBytes,
                                         long bytesTransferred) {
                listener.onTransferUpdate(endpointId, dataId, status, totalBytes, bytesTransferred);
            }
        };
    }
}
