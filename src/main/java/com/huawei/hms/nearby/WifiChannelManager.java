package com.huawei.hms.nearby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A Wi-Fi P2P link from this device to a peer, for one session: discover peers, then connect to
 * the peer's device address (WifiPeerDiscoverListener), until the group is formed or
 * WifiChannelConnectTimeoutTask gives up with status 27. Its status (getState) is 4 while the
 * link is up. The listener hears the result with the link's ConnectionResult (channelInfo) and the
 * link's control events: 1 P2P on, 3 P2P off, 2 link lost, 6 peers changed, 7 this device changed,
 * 8 discovery started or stopped.
 */
public class WifiChannelManager {
    static final int STATUS_IDLE = 0;

    static final int STATUS_CONNECTING = 1;

    static final int STATUS_CONNECTED = 4;

    static final int STATUS_TIMEOUT = 27;

    static final int STATUS_FAILED = 28;

    private static final String LINK_TYPE = "p2p";

    final WifiConnectionListener connectListener;

    volatile boolean connected = false;

    volatile ConnectionResult channelInfo;

    private final int uid;

    private volatile int status = STATUS_IDLE;

    private long startTime;

    private String peerAddress;

    private Context context;

    private WifiP2pManager p2pManager;

    WifiP2pManager.Channel channel;

    private ScheduledFuture<?> timeoutFuture;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            onP2pEvent(intent);
        }
    };

    public WifiChannelManager(int uid, WifiConnectionListener connectListener) {
        this.uid = uid;
        this.connectListener = connectListener;
        this.channelInfo = new ConnectionResult(uid, STATUS_IDLE, LINK_TYPE, 0L);
    }

    public int getState() {
        return status;
    }

    /**
     * Starts linking to the peer with this P2P device address; the result comes to the listener.
     */
    public void connect(String deviceAddress) {
        context = AppContextHolder.getContext();
        p2pManager = context == null ? null : (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        startTime = System.currentTimeMillis();
        peerAddress = deviceAddress;
        if (p2pManager == null) {
            Logger.info("WifiChannelManager", "wifi p2p is not supported");
            updateStatus(STATUS_FAILED);
            connectListener.onCreateResult(false, STATUS_FAILED);
            return;
        }
        channel = p2pManager.initialize(context, Looper.getMainLooper(), null);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        context.registerReceiver(receiver, filter);
        updateStatus(STATUS_CONNECTING);
        timeoutFuture = NearbyScheduledExecutor.scheduleOnce(new WifiChannelConnectTimeoutTask(this),
            EngineConfig.getDiscoveryTimeoutMs(), TimeUnit.MILLISECONDS);
        Logger.info("WifiChannelManager", "start discover peer");
        p2pManager.discoverPeers(channel, new WifiPeerDiscoverListener(this, deviceAddress));
        connectListener.onCreateResult(true, 0);
    }

    /**
     * Asks the framework to join the peer's group; the link is up once the group is formed.
     */
    void connectPeer(String address) {
        if (channel == null || status != STATUS_CONNECTING) {
            return;
        }
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = address;
        p2pManager.connect(channel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Logger.info("WifiChannelManager", "connect peer request sent");
                requestConnectionInfo();
            }

            @Override
            public void onFailure(int reason) {
                Logger.info("WifiChannelManager", "connect peer failed reason is " + reason);
                onLinkFailed();
            }
        });
    }

    private void requestConnectionInfo() {
        if (channel != null) {
            p2pManager.requestConnectionInfo(channel, this::onConnectionInfo);
        }
    }

    private void onConnectionInfo(WifiP2pInfo info) {
        if (info == null || !info.groupFormed || connected || status != STATUS_CONNECTING) {
            return;
        }
        connected = true;
        cancelTimeout();
        updateStatus(STATUS_CONNECTED);
        Logger.info("WifiChannelManager", "wifi channel connected");
        connectListener.onConnectResult(true, 0, peerAddress, channelInfo);
    }

    private void onLinkFailed() {
        if (status != STATUS_CONNECTING) {
            return;
        }
        updateStatus(STATUS_FAILED);
        connectListener.onConnectResult(false, STATUS_FAILED, null, channelInfo);
        release();
    }

    private void onP2pEvent(Intent intent) {
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED);
            connectListener.onWifiCtrlMsg(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED ? 1 : 3);
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null && networkInfo.isConnected()) {
                requestConnectionInfo();
            } else if (connected) {
                // The listener checks getState, so it hears of the loss while the status is still 4.
                connectListener.onWifiCtrlMsg(2);
                connected = false;
                updateStatus(STATUS_IDLE);
            }
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            connectListener.onWifiCtrlMsg(6);
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            connectListener.onWifiCtrlMsg(7);
        } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
            connectListener.onWifiCtrlMsg(8);
        }
    }

    /**
     * Sets the status; channelInfo then tells it with the time since connect started.
     */
    void updateStatus(int newStatus) {
        status = newStatus;
        long cost = startTime == 0 ? 0L : System.currentTimeMillis() - startTime;
        channelInfo = new ConnectionResult(uid, newStatus, LINK_TYPE, cost);
    }

    private void cancelTimeout() {
        if (timeoutFuture != null) {
            timeoutFuture.cancel(false);
            timeoutFuture = null;
        }
    }

    /**
     * Ends the link and stops listening; the status stays as it was last set.
     */
    public void release() {
        cancelTimeout();
        if (channel == null) {
            return;
        }
        context.unregisterReceiver(receiver);
        if (connected) {
            p2pManager.removeGroup(channel, null);
            connected = false;
        }
        channel = null;
    }
}
