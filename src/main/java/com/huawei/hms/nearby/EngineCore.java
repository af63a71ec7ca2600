package com.huawei.hms.nearby;

import com.huawei.hms.nearby.discovery.BroadcastOption;
import com.huawei.hms.nearby.discovery.ConnectCallback;
import com.huawei.hms.nearby.discovery.DiscoveryCallback;
import com.huawei.hms.nearby.discovery.ScanOption;
import com.huawei.hms.nearby.transfer.TransferCallback;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The engine behind NearbyEngineService: every operation a client calls, keyed by the caller's
 * uid. Discovery, broadcast, connection and transfer each keep their own state per uid;
 * removeClient drops all of a uid's state when the client goes away.
 */
public class EngineCore {
    /** Uids whose client is paused (its app is not in front). */
    private final Set<Integer> pausedClients = ConcurrentHashMap.newKeySet();

    /** Each scanning uid's discovery engine. */
    private final Map<Integer, EngineHolder> scans = new ConcurrentHashMap<>();

    /** The scans pausing stopped, per uid, to start again on resume. */
    private final Map<Integer, EngineHolder> pausedScans = new ConcurrentHashMap<>();

    /**
     * serviceId is the service id scanned for, over Wi-Fi and BLE. A new scan of a uid replaces its
     * last one; -1 when Wi-Fi discovery cannot start.
     */
    public int startScan(int uid, String serviceId, DiscoveryCallback callback, ScanOption scanOption) {
        stopScan(uid);
        EngineHolder scan = new EngineHolder(uid, serviceId, callback, scanOption, MediumType.BOTH);
        if (!WifiScanner.getInstance().startDiscover(new MessageEngineRecord(String.valueOf(uid), scan), serviceId, scan)) {
            return -1;
        }
        scans.put(uid, scan);
        HiBeaconCentral central = HiBeaconCentral.getInstance();
        if (central != null) {
            central.startHiBeaconScan(false, null, scan);
        }
        return 0;
    }

    public void stopScan(int uid) {
        pausedScans.remove(uid);
        EngineHolder scan = scans.remove(uid);
        if (scan == null) {
            return;
        }
        scan.stop();
        HiBeaconCentral central = HiBeaconCentral.getInstance();
        if (central != null) {
            central.stopHiBeaconScan(scan);
        }
        WifiScanner.getInstance().stopDiscover(scan.getServiceId(), scan);
    }

    /** Each broadcasting uid's advertiser. */
    private final Map<Integer, NearbyAdvertiser> advertisers = new ConcurrentHashMap<>();

    /** Takes the connections the broadcasts' servers accept; the connection side sets it. */
    volatile BrAdvertiseListener incomingListener = ConnectionSession.INCOMING;

    /**
     * name is the name this device shows, serviceId the service id it is found under.
     * A new broadcast of a uid replaces its last one and gets a fresh 4-character endpoint id; it
     * says it can be reached over the media BluetoothConfig allows. -1 when no medium advertises.
     */
    public int startBroadcast(int uid, String name, String serviceId, ConnectCallback connectCallback,
                              BroadcastOption broadcastOption) {
        stopBroadcast(uid);
        BluetoothConfig config = BluetoothConfig.getInstance();
        boolean bluetooth = config.isBleEnabled() || config.isBrEnabled();
        MediumType mediums = !config.isWifiEnabled() ? MediumType.BLE : bluetooth ? MediumType.BOTH : MediumType.WIFI;
        String endpointId = String.format(java.util.Locale.ROOT, "%04X", new java.security.SecureRandom().nextInt(0x10000));
        AdvertiseParams params = new AdvertiseParams(serviceId, endpointId, name, mediums, broadcastOption);
        NearbyAdvertiser advertiser = new NearbyAdvertiser(params, incomingListener, params.getType());
        advertiser.setup(new AdvertiseServiceInfo(serviceId, name), new AdvertiseCallbackInfo(uid, connectCallback));
        int result = advertiser.startAdvertising();
        if (result != 0) {
            advertiser.stopAdvertising();
            advertiser.releaseBrServer();
            return result;
        }
        advertisers.put(uid, advertiser);
        return 0;
    }

    public void stopBroadcast(int uid) {
        NearbyAdvertiser advertiser = advertisers.remove(uid);
        if (advertiser == null) {
            return;
        }
        advertiser.stopAdvertising();
        advertiser.releaseBrServer();
    }

    /**
     * name is the name this client gives itself; the endpoint is the one discovery found.
     */
    public int requestConnect(int uid, String name, String remoteEndpointId, ConnectCallback connectCallback) {
        return ConnectionSession.request(uid, name, ConnectionSession.localEndpointId(uid), remoteEndpointId,
            EngineHolder.getFoundEndpoint(remoteEndpointId), connectCallback);
    }

    public int acceptConnect(int uid, String endpointId, TransferCallback callback) {
        ConnectionSession session = ConnectionSession.find(uid, endpointId);
        return session == null ? ConnectionSession.STATUS_ENDPOINT_UNKNOWN : session.accept(callback);
    }

    public int rejectConnect(int uid, String endpointId) {
        ConnectionSession session = ConnectionSession.find(uid, endpointId);
        return session == null ? ConnectionSession.STATUS_ENDPOINT_UNKNOWN : session.reject();
    }

    public void disconnect(int uid, String endpointId) {
        ConnectionSession session = ConnectionSession.find(uid, endpointId);
        if (session != null) {
            session.disconnect();
        }
    }

    public void disconnectAll(int uid) {
        for (ConnectionSession session : ConnectionSession.findAll(uid)) {
            session.disconnect();
        }
    }

    /**
     * Sends the data to each receiver over the uid's connection to it; 8012 when one of them is
     * not connected to the uid (nothing is sent then).
     */
    public int sendData(int uid, List<String> receivers, FileSession request) {
        if (receivers == null || receivers.isEmpty()) {
            return ConnectionSession.STATUS_ENDPOINT_UNKNOWN;
        }
        List<DataTransferEngine> engines = new java.util.ArrayList<>();
        for (String receiver : receivers) {
            ConnectionSession session = ConnectionSession.find(uid, receiver);
            if (session == null || !session.isConnected() || session.getChannel() == null) {
                return ConnectionSession.STATUS_ENDPOINT_UNKNOWN;
            }
            engines.add(DataTransferEngine.of(session));
        }
        for (DataTransferEngine engine : engines) {
            int status = engine.send(request);
            if (status != 0) {
                return status;
            }
        }
        return 0;
    }

    /**
     * Stops the transfer of dataId, sent or received, on the uid's connections; -1 when none has it.
     */
    public int cancelDataTransfer(int uid, long dataId) {
        for (ConnectionSession session : ConnectionSession.findAll(uid)) {
            DataTransferEngine engine = DataTransferEngine.find(session.getChannel());
            if (engine != null && engine.cancel(dataId) == 0) {
                return 0;
            }
        }
        return DataTransferEngine.STATUS_INVALID;
    }

    /**
     * As the screen does for HiBeaconCentral's scans: pausing stops the uid's scan and keeps its
     * request, resuming starts the same scan again. Broadcast, connections and transfers go on.
     */
    public void pauseClient(int uid) {
        pausedClients.add(uid);
        EngineHolder scan = scans.get(uid);
        if (scan != null) {
            stopScan(uid);
            pausedScans.put(uid, scan);
        }
        Logger.info("EngineCore", "pause client " + uid);
    }

    public void resumeClient(int uid) {
        pausedClients.remove(uid);
        EngineHolder scan = pausedScans.remove(uid);
        if (scan != null) {
            startScan(uid, scan.getServiceId(), scan.getCallback(), scan.getScanOption());
        }
        Logger.info("EngineCore", "resume client " + uid);
    }

    public boolean isPaused(int uid) {
        return pausedClients.contains(uid);
    }

    /**
     * Stops the uid's scan and broadcast, drops its connections and forgets its pause.
     */
    void removeClient(int uid) {
        stopScan(uid);
        stopBroadcast(uid);
        disconnectAll(uid);
        pausedClients.remove(uid);
    }
}
