package com.huawei.hms.nearby;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.huawei.hms.nearby.common.internal.WifiShareAlertActivityProxy;
import com.huawei.hms.nearby.discovery.BroadcastOption;
import com.huawei.hms.nearby.discovery.ConnectInfo;
import com.huawei.hms.nearby.discovery.ConnectListener;
import com.huawei.hms.nearby.discovery.ConnectResult;
import com.huawei.hms.nearby.discovery.ScanOption;
import com.huawei.hms.nearby.discovery.internal.DiscoveryManager;
import com.huawei.hms.nearby.wifishare.WifiShareCallback;
import com.huawei.hms.nearby.wifishare.WifiSharePolicy;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wi-Fi share through the SDK client. The asking side broadcasts the share service; the sharing
 * side scans for it, and shareConfig connects to a found device. Each side asks its user to
 * confirm the connection (verifyConnection) and accepts or rejects it. Once connected, the sharing
 * side sends the network it is on (SSID and password) as a WifiShareTlv, the asking side's
 * WifiShareStateMachine joins that network and sends its status back, and each side's callback
 * hears that status through WifiShareCallbackHandler.
 */
class WifiShareService {
    /**
     * The service id both sides scan and broadcast under.
     */
    static final String SERVICE_ID = "wifishare";

    /**
     * The action of the hosting app's screen that asks the user to confirm a Wi-Fi share; it
     * answers with the boolean extra "request_wifi_share".
     */
    static final String ACTION_CONFIRM = "nearby.action.CONFIRM_WIFI_SHARE";

    /**
     * How long the user has to answer the confirmation (ms); no answer rejects.
     */
    static final long VERIFY_TIMEOUT_MS = 60000L;

    static Context appContext;

    /**
     * Runs the connection checks, which wait for the user's answer.
     */
    static final ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("WifiShare"));

    final NearbyWifiShareClient client;

    final WifiShare remoteProxy;

    final String deviceName = Build.MODEL;

    WifiShareCallback callback;

    WifiShareCallback scanCallback;

    volatile String currentEndpointId;

    private boolean isScanner;

    /**
     * The network the sharing side shares, read when shareConfig is called.
     */
    private WifiShareConfig sharedConfig;

    private final WifiShareCallbackHandler callbackHandler = new WifiShareCallbackHandler(this);

    private final WifiShareScanEndpointCallback scanEndpointCallback = new WifiShareScanEndpointCallback(this);

    private final WifiShareConnectCallback connectCallback = new WifiShareConnectCallback(this);

    /**
     * The client takes a ConnectListener: hands its calls to connectCallback.
     */
    private final ConnectListener connectListener = new ConnectListener() {
        @Override
        public void onEstablish(String endpointId, ConnectInfo connectInfo) {
            connectCallback.onEstablish(endpointId, connectInfo);
        }

        @Override
        public void onResult(String endpointId, ConnectResult connectResult) {
            connectCallback.onResult(endpointId, connectResult);
        }

        @Override
        public void onDisconnected(String endpointId) {
            connectCallback.onDisconnected(endpointId);
        }
    };

    WifiShareService(Context context) {
        appContext = context.getApplicationContext();
        this.client = NearbyWifiShareClient.getInstance(context);
        this.remoteProxy = client.getWifiShare();
    }

    /**
     * The sharing side (policy.isScanner()) scans for devices asking for Wi-Fi, which callback
     * hears; the asking side broadcasts. Returns the client's status.
     */
    int startShare(WifiShareCallback callback, WifiSharePolicy policy) throws RemoteException {
        this.callback = callback;
        this.isScanner = policy.isScanner();
        client.registerWifiShareListener(SERVICE_ID, callbackHandler);
        client.startWifiShare();
        if (isScanner) {
            scanCallback = callback;
            return client.startScan(SERVICE_ID, scanEndpointCallback, new ScanOption());
        }
        return client.startAdvertising(deviceName, SERVICE_ID, connectListener, new BroadcastOption());
    }

    /**
     * Shares the network this device is on with the device found as endpointId: connects to it;
     * the network goes over once both sides accepted.
     */
    int shareConfig(String endpointId) throws RemoteException {
        WifiManager wifiManager = WifiEnvironment.getInstance().getWifiManager();
        String ssid = wifiManager.getConnectionInfo().getSSID();
        sharedConfig = new WifiShareConfig(ssid, findPassword(wifiManager, ssid));
        return client.requestConnect(deviceName, endpointId, connectListener);
    }

    private static String findPassword(WifiManager wifiManager, String ssid) {
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        if (networks != null) {
            for (WifiConfiguration network : networks) {
                if (ssid.equals(network.SSID)) {
                    return network.preSharedKey;
                }
            }
        }
        return null;
    }

    /**
     * Stops the scan (sharing side) or the broadcast (asking side).
     */
    int stopShare() throws RemoteException {
        client.stopWifiShare();
        if (isScanner) {
            client.stopScan();
        } else {
            client.stopAdvertising();
        }
        return 0;
    }

    /**
     * Asks the user, through WifiShareAlertActivityProxy (started on the main thread) and the
     * hosting app's confirmation screen, whether to share Wi-Fi with currentEndpointId; sets
     * verified to the answer. Waits for it at most VERIFY_TIMEOUT_MS.
     */
    void verifyConnection(AtomicBoolean verified) throws InterruptedException {
        String proxyId = UUID.randomUUID().toString();
        CountDownLatch answered = new CountDownLatch(1);
        WifiShareAlertActivityProxy.registerListener(proxyId, isAllowed -> {
            verified.set(isAllowed);
            answered.countDown();
        });
        Intent confirm = new Intent(ACTION_CONFIRM).setPackage(appContext.getPackageName())
            .putExtra("endpoint_id", currentEndpointId);
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, proxyId.hashCode(), confirm,
            PendingIntent.FLAG_IMMUTABLE);
        Intent proxy = new Intent(appContext, WifiShareAlertActivityProxy.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("activity_proxy_id", proxyId)
            .putExtra("pending_intent", pendingIntent);
        new Handler(Looper.getMainLooper()).post(() -> appContext.startActivity(proxy));
        if (!answered.await(VERIFY_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            ApiLogger.warn("WifiShareService", "no answer to the wifi share confirmation");
        }
    }

    /**
     * Once connected, runs the exchange over the connection's TLV channel: the sharing side sends
     * its network. A failed connection is the share's result.
     */
    void handleConnectResult(String endpointId, ConnectResult connectResult) {
        int status = connectResult.getStatusCode();
        TlvChannel channel = status == 0 ? DiscoveryManager.getInstance().getTlvChannel(appContext, endpointId) : null;
        if (channel == null) {
            callbackHandler.onShareResult(endpointId, status == 0 ? ConnectionSession.STATUS_DISCONNECTED : status);
            return;
        }
        new WifiShareStateMachine(isScanner, channel, new WifiShareCallback() {
            @Override
            public void onResult(int statusCode) {
                callbackHandler.onShareResult(endpointId, statusCode);
            }
        });
        if (isScanner) {
            channel.send(new WifiShareTlv((byte) 1, sharedConfig, 0), null);
        }
    }
}
