package com.huawei.hms.nearby;

import android.bluetooth.BluetoothSocket;

import com.huawei.hms.nearby.discovery.ConnectCallback;
import com.huawei.hms.nearby.discovery.ConnectInfo;
import com.huawei.hms.nearby.discovery.ConnectResult;
import com.huawei.hms.nearby.transfer.TransferCallback;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One connection between a client (uid) of this engine and a remote endpoint, from the request
 * (active side) or the accepted socket (passive side) to its end. Once the pipeline is connected,
 * an IoChannel runs over it and each side sends its EndpointInfo (CreateConnectionTlv command 1);
 * receiving the other's info tells the client onEstablish. Each side then accepts (command 2) or
 * rejects (command 3); both accepting gives both clients onResult 0, a reject gives both 8010 and
 * the side that received the reject closes the link. A link that ends after the result tells the
 * client onDisconnected, unless the client itself disconnected.
 * States: 1 connecting, 2 exchanging info, 6 established (decisions awaited), 7 connected,
 * 8 rejected, 5 disconnected. Events: 1 start, 2 info received, 3 pipeline connect failed,
 * 4 pipeline connected, 5 a decision made, 9 link ended.
 */
public class ConnectionSession implements IoChannel.Connection {
    static final int STATE_IDLE = 0;

    static final int STATE_CONNECTING = 1;

    static final int STATE_EXCHANGING = 2;

    static final int STATE_DISCONNECTED = 5;

    static final int STATE_ESTABLISHED = 6;

    static final int STATE_CONNECTED = 7;

    static final int STATE_REJECTED = 8;

    static final int EVENT_START = 1;

    static final int EVENT_INFO_RECEIVED = 2;

    static final int EVENT_PIPELINE_FAILED = 3;

    static final int EVENT_PIPELINE_CONNECTED = 4;

    static final int EVENT_DECIDED = 5;

    static final int EVENT_DISCONNECTED = 9;

    public static final int STATUS_SUCCESS = 0;

    public static final int STATUS_CONNECT_FAILED = 8009;

    public static final int STATUS_CONNECT_REJECTED = 8010;

    public static final int STATUS_DISCONNECTED = 8011;

    /**
     * No endpoint of this id was found, or no connection to it is waiting for this call.
     */
    public static final int STATUS_ENDPOINT_UNKNOWN = 8012;

    static final byte COMMAND_INFO = 1;

    static final byte COMMAND_ACCEPT = 2;

    static final byte COMMAND_REJECT = 3;

    private static final byte TLV_TYPE_CONNECTION = 2;

    private static final int DECISION_NONE = 0;

    private static final int DECISION_ACCEPT = 1;

    private static final int DECISION_REJECT = 2;

    private static final String API_CONNECT_RESULT = "nearby.discovery.requestConnectResult";

    private static final String API_CONNECT_INFO = "nearby.discovery.requestConnectInfo";

    /**
     * The sessions by uid and remote endpoint id.
     */
    private static final Map<String, ConnectionSession> SESSIONS = new ConcurrentHashMap<>();

    private static final Map<Integer, String> LOCAL_ENDPOINT_IDS = new ConcurrentHashMap<>();

    /**
     * Hands the connections a broadcast accepts to new passive sessions.
     */
    public static final BrAdvertiseListener INCOMING = new IncomingListener();

    final int uid;

    final boolean active;

    volatile int connectionState = STATE_IDLE;

    /**
     * The remote endpoint id: given by the request, or learned from the peer's info.
     */
    volatile String remoteEndpoint;

    final ConnectCallback callback;

    final ConnectionPipeline pipeline;

    IoChannel channel;

    /**
     * The Wi-Fi P2P link a BR session adds once connected.
     */
    WifiChannelManager wifiLink;

    /**
     * Hear the result of the session's Wi-Fi link (the TCP link of a Wi-Fi session, the P2P link
     * of a BR session); set by who needs it.
     */
    LinkListener wifiConnectListener;

    LinkListener connectListener;

    /**
     * Gets the Wi-Fi link's ConnectionResult on the active side: reports it to analytics.
     */
    LinkCallback connectionCallback = AnalyticsReporter::reportWifiLinkInfo;

    /**
     * The client's TransferCallback, given with acceptConnect.
     */
    TransferCallback transferCallback;

    String remoteName;

    private final String localName;

    private final String localEndpointId;

    private final String serviceId;

    private final String remoteAddress;

    private final PipelineCallback pipelineCallback = new PipelineConnectCallback(this);

    private final WifiConnectionListener wifiCallback = new WifiConnectionCallback(this);

    private final long startTime = System.currentTimeMillis();

    private int localDecision = DECISION_NONE;

    private int remoteDecision = DECISION_NONE;

    private boolean resultReported = false;

    private boolean connected = false;

    private boolean locallyClosed = false;

    private boolean released = false;

    private ConnectionSession(int uid, boolean active, String localName, String localEndpointId, String serviceId,
        String remoteEndpoint, String remoteAddress, ConnectionPipeline pipeline, ConnectCallback callback) {
        this.uid = uid;
        this.active = active;
        this.localName = localName;
        this.localEndpointId = localEndpointId;
        this.serviceId = serviceId;
        this.remoteEndpoint = remoteEndpoint;
        this.remoteAddress = remoteAddress;
        this.pipeline = pipeline;
        this.callback = callback;
    }

    /**
     * Connects the uid's client, known as localName and localEndpointId, to the endpoint
     * discovery found: over TCP to the address and port Wi-Fi discovery reported, else over RFCOMM
     * to its BR address. The outcome reaches callback.
     */
    public static int request(int uid, String localName, String localEndpointId, String remoteEndpointId,
        NearbyEndpoint endpoint, ConnectCallback callback) {
        if (endpoint == null) {
            return STATUS_ENDPOINT_UNKNOWN;
        }
        ConnectionPipeline pipeline;
        String address;
        if (endpoint.hasDeviceTypeFlag((byte) 4) && endpoint.getIpAddress() != null && endpoint.getPort() > 0) {
            address = endpoint.getIpAddress();
            pipeline = new WifiConnectionPipeline(address, endpoint.getPort(), false);
        } else if (endpoint.getBrMacAddress() != null || endpoint.getBleMacAddress() != null) {
            // An endpoint found over BLE is reached at its Bluetooth address over BR.
            address = endpoint.getBrMacAddress() != null ? endpoint.getBrMacAddress() : endpoint.getBleMacAddress();
            pipeline = new BrConnectionPipeline(address, endpoint.getServiceId(), callback);
        } else {
            return STATUS_ENDPOINT_UNKNOWN;
        }
        Logger.info("NearbyConnectionInfo", "[NEARBY_CONN]request connect, medium " + pipeline.getMediumType());
        new ConnectionSession(uid, true, localName, localEndpointId, endpoint.getServiceId(), remoteEndpointId,
            address, pipeline, callback).handleEvent(EVENT_START);
        return STATUS_SUCCESS;
    }

    /**
     * A connection a broadcast accepted: the session learns who connected from the peer's info.
     */
    static void accept(ConnectionPipeline pipeline, AdvertiseServiceInfo settings, String deviceId,
        AdvertiseCallbackInfo callbackInfo) {
        Logger.info("NearbyConnectionInfo", "[NEARBY_CONN]incoming connection, medium " + pipeline.getMediumType());
        new ConnectionSession(callbackInfo.getUid(), false, settings.getName(), deviceId, settings.getServiceId(),
            null, null, pipeline, callbackInfo.getCallback()).handleEvent(EVENT_START);
    }

    public static ConnectionSession find(int uid, String remoteEndpointId) {
        return remoteEndpointId == null ? null : SESSIONS.get(key(uid, remoteEndpointId));
    }

    public static List<ConnectionSession> findAll(int uid) {
        List<ConnectionSession> sessions = new ArrayList<>();
        for (ConnectionSession session : SESSIONS.values()) {
            if (session.uid == uid) {
                sessions.add(session);
            }
        }
        return sessions;
    }

    /**
     * The endpoint id a uid's client gives for itself when it requests connections: 4 hex digits,
     * drawn once per uid.
     */
    static String localEndpointId(int uid) {
        return LOCAL_ENDPOINT_IDS.computeIfAbsent(uid,
            key -> String.format(Locale.ROOT, "%04X", new SecureRandom().nextInt(0x10000)));
    }

    private static String key(int uid, String remoteEndpointId) {
        return uid + "|" + remoteEndpointId;
    }

    public IoChannel getChannel() {
        return channel;
    }

    public ConnectionPipeline getPipeline() {
        return pipeline;
    }

    public String getRemoteEndpointId() {
        return remoteEndpoint;
    }

    public boolean isConnected() {
        return connectionState == STATE_CONNECTED;
    }

    synchronized void handleEvent(int event) {
        Logger.debug("NearbyConnectionInfo", "session event " + event + ", state " + connectionState);
        switch (event) {
            case EVENT_START:
                connectionState = STATE_CONNECTING;
                if (active) {
                    SESSIONS.put(key(uid, remoteEndpoint), this);
                }
                // An accepted socket is connected already: onConnected reports it at once.
                pipeline.setCallback(pipelineCallback);
                if (!active) {
                    pipeline.onConnected();
                }
                break;
            case EVENT_PIPELINE_FAILED:
                if (pipeline.getMediumType() == 4) {
                    reportWifiLink(false, STATUS_CONNECT_FAILED);
                }
                release();
                break;
            case EVENT_PIPELINE_CONNECTED:
                if (connectionState != STATE_CONNECTING) {
                    break;
                }
                if (active && pipeline.getMediumType() == 4) {
                    reportWifiLink(true, STATUS_SUCCESS);
                }
                connectionState = STATE_EXCHANGING;
                channel = new IoChannel(this);
                channel.registerHandler(TLV_TYPE_CONNECTION, this::onConnectionTlv);
                channel.start();
                // The transfer engine takes the channel's transfer frames from the start.
                DataTransferEngine.of(this);
                MediumType medium = pipeline.getMediumType() == 4 ? MediumType.WIFI : MediumType.BLE;
                channel.send(new CreateConnectionTlv(
                    new EndpointInfo(localName, serviceId, medium, localEndpointId, (byte) 0, (byte) 4)), null);
                break;
            case EVENT_INFO_RECEIVED:
                if (connectionState != STATE_EXCHANGING) {
                    break;
                }
                connectionState = STATE_ESTABLISHED;
                if (!active) {
                    SESSIONS.put(key(uid, remoteEndpoint), this);
                }
                callback.onEstablish(remoteEndpoint, new ConnectInfo(remoteName));
                break;
            case EVENT_DECIDED:
                onDecided();
                break;
            case EVENT_DISCONNECTED:
                boolean notify = connected && !locallyClosed && !released;
                release();
                if (notify) {
                    callback.onDisconnected(remoteEndpoint);
                }
                break;
            default:
                break;
        }
    }

    private void onDecided() {
        if (connectionState != STATE_ESTABLISHED) {
            return;
        }
        if (localDecision == DECISION_REJECT || remoteDecision == DECISION_REJECT) {
            connectionState = STATE_REJECTED;
            reportError(STATUS_CONNECT_REJECTED);
            // The side that got the reject closes the link; the rejecting side sees it end.
            if (remoteDecision == DECISION_REJECT) {
                locallyClosed = true;
                release();
            }
        } else if (localDecision == DECISION_ACCEPT && remoteDecision == DECISION_ACCEPT) {
            connectionState = STATE_CONNECTED;
            connected = true;
            reportError(STATUS_SUCCESS);
            if (active) {
                AnalyticsReporter.reportConnectInfo(uid, remoteEndpoint, API_CONNECT_INFO,
                    pipeline.getMediumType() == 4 ? "WIFI" : "BR");
                if (pipeline.getMediumType() == 2) {
                    WifiChannelManager link = new WifiChannelManager(uid, wifiCallback);
                    link.connect(remoteAddress);
                    wifiLink = link;
                }
            }
        }
    }

    /**
     * Tells the client the outcome of the connection, once: 0 for success, else why it failed.
     */
    synchronized void reportError(int statusCode) {
        if (resultReported) {
            return;
        }
        resultReported = true;
        Logger.info("NearbyConnectionInfo", "[NEARBY_CONN]connect result " + statusCode);
        AnalyticsReporter.reportConnectResult(uid, API_CONNECT_RESULT, statusCode);
        callback.onResult(remoteEndpoint, new ConnectResult(statusCode));
    }

    private void reportWifiLink(boolean result, int statusCode) {
        ConnectionResult linkResult =
            new ConnectionResult(uid, statusCode, "wlan", System.currentTimeMillis() - startTime);
        wifiCallback.onConnectResult(result, remoteEndpoint, statusCode, linkResult);
    }

    private void onConnectionTlv(Tlv tlv) {
        CreateConnectionTlv command = CreateConnectionTlv.parseCommand(tlv);
        if (command == null) {
            return;
        }
        switch (command.getCommand()) {
            case COMMAND_INFO:
                EndpointInfo info = command.getEndpointInfo();
                remoteName = info.getConnectionName();
                if (!active) {
                    remoteEndpoint = info.getEndpointId();
                }
                handleEvent(EVENT_INFO_RECEIVED);
                break;
            case COMMAND_ACCEPT:
                remoteDecision = DECISION_ACCEPT;
                handleEvent(EVENT_DECIDED);
                break;
            case COMMAND_REJECT:
                remoteDecision = DECISION_REJECT;
                handleEvent(EVENT_DECIDED);
                break;
            default:
                break;
        }
    }

    /**
     * The client accepts the established connection; data then reaches transferCallback.
     */
    public synchronized int accept(TransferCallback transferCallback) {
        if (connectionState != STATE_ESTABLISHED || localDecision != DECISION_NONE) {
            return STATUS_ENDPOINT_UNKNOWN;
        }
        this.transferCallback = transferCallback;
        return decide(DECISION_ACCEPT, COMMAND_ACCEPT);
    }

    public synchronized int reject() {
        if (connectionState != STATE_ESTABLISHED || localDecision != DECISION_NONE) {
            return STATUS_ENDPOINT_UNKNOWN;
        }
        return decide(DECISION_REJECT, COMMAND_REJECT);
    }

    private int decide(int decision, byte command) {
        localDecision = decision;
        if (!channel.send(new CreateConnectionTlv(command, (byte) 0), null)) {
            release();
            reportError(STATUS_DISCONNECTED);
            return STATUS_DISCONNECTED;
        }
        handleEvent(EVENT_DECIDED);
        return STATUS_SUCCESS;
    }

    /**
     * The client ends the connection; the peer's client hears onDisconnected.
     */
    public synchronized void disconnect() {
        locallyClosed = true;
        release();
    }

    private void release() {
        if (released) {
            return;
        }
        released = true;
        connectionState = STATE_DISCONNECTED;
        if (remoteEndpoint != null) {
            SESSIONS.remove(key(uid, remoteEndpoint), this);
        }
        if (channel != null) {
            channel.close();
        }
        pipeline.close();
        if (wifiLink != null) {
            wifiLink.release();
        }
    }

    @Override
    public InputStream getInputStream() {
        return pipeline.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() {
        return pipeline.getOutputStream();
    }

    /**
     * The link ended (the read task stopped): the pipeline's callback hears it, under the session's
     * lock, so that a decision being made is not cut short by the state it sets.
     */
    @Override
    public synchronized void onReadFinished() {
        pipelineCallback.onFinished(0);
    }

    /**
     * Hears a boolean link result.
     */
    public interface LinkListener {
        void onResult(boolean success);
    }

    /**
     * Gets the ConnectionResult of a link.
     */
    public interface LinkCallback {
        void onConnectResult(ConnectionResult connectionResult);
    }

    /**
     * Makes a passive session of each connection a broadcast's servers accept.
     */
    private static final class IncomingListener implements BrAdvertiseListener {
        @Override
        public void onBrConnected(BluetoothSocket socket, int strategy, int type, AdvertiseServiceInfo settings,
            String deviceId, AdvertiseCallbackInfo callbackInfo) {
            accept(new BrConnectionPipeline(socket), settings, deviceId, callbackInfo);
        }

        @Override
        public void onWifiConnected(Socket socket, int strategy, int type, AdvertiseServiceInfo settings,
            String deviceId, AdvertiseCallbackInfo callbackInfo) {
            accept(new WifiConnectionPipeline(socket, false), settings, deviceId, callbackInfo);
        }
    }
}
