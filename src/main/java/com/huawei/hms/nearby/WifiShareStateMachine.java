/*
 * Runs one Wi-Fi sharing session over a TlvChannel. It listens for WifiShareTlv messages and Wi-Fi
 * state events and reports a result code to the WifiShareCallback. A type-1 message brings an SSID
 * and password: the network is added and enabled, Wi-Fi is switched on first if needed, and the
 * session resumes when the monitor sees it enabled. The outcome goes back to the peer as a type-2
 * status. That happens at once on an early success or failure; otherwise it follows on a
 * connection event or on the timeout task. A type-2 message from the peer is only passed to the
 * callback. notifyResult always ends with release, which cancels the timer and detaches both
 * listeners.
 */
package com.huawei.hms.nearby;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.huawei.hms.nearby.wifishare.WifiShareCallback;

import java.util.List;
import java.util.TimerTask;

public class WifiShareStateMachine {
    /**
     * WiFi未开启时收到的共享配置，WiFi开启后使用
     */
    private WifiShareConfig pendingShareConfig;

    /**
     * 连接wifi的定时任务
     */
    private TimerTask connectTimer = null;

    /**
     * 定时任务timer中对象的锁
     */
    private Object timerLock = new Object();

    /**
     * 标识本端是否为扫描端
     */
    private boolean isScanner;

    /**
     * tlv收发管理器，由外部传入
     */
    private TlvChannel tlvChannel;

    /**
     * tlv消息接收监听器
     */
    private WifiShareTlvListener tlvListener;

    /**
     * WiFi状态监听器
     */
    private WifiStatusMonitor wifiStatusMonitor;

    /**
     * wifi管理器
     */
    private WifiManager wifiManager;

    /**
     * 是否已经连上wifi
     */
    private boolean isWifiConnected;

    /**
     * wifi共享结果等通知回调，由外部传入
     */
    private WifiShareCallback resultCallback;

    /**
     * 构造函数
     */
    public WifiShareStateMachine(boolean isScanner, TlvChannel tlvChannel, WifiShareCallback resultCallback) {
        this.isScanner = isScanner;
        this.tlvChannel = tlvChannel;
        this.resultCallback = resultCallback;
        this.wifiManager = WifiEnvironment.getInstance().getWifiManager();

        tlvListener = new WifiShareTlvListener();
        // Both listeners are registered here and removed only by release. A machine that never
        // reaches a result therefore stays attached to the channel and to AdvertiseMonitor.
        tlvChannel.addListener(tlvListener);
        wifiStatusMonitor = new WifiStatusMonitor();
        AdvertiseMonitor.getInstance().register(wifiStatusMonitor,
            AdvertiseMonitor.MASK_WIFI_STATE | AdvertiseMonitor.MASK_WIFI_CONNECTION);
        // Seeded from the current environment, so a Wi-Fi enabled event does not start a
        // connection when the device is already on a network.
        this.isWifiConnected = WifiEnvironment.getInstance().isConnected();
        Logger.info("WifiShareStateMachine", "config wifiShare status machine isScanner: " + isScanner);
    }

    /**
     * 根据wifi信息连接WiFi (连接传过来的WiFi热点信息)
     * {@link WifiShareConfig}
     */
    private int connectNetwork(WifiShareConfig config) {
        WifiConfiguration configuration = new WifiConfiguration();

        configuration.SSID = config.getSsid();
        configuration.preSharedKey = config.getPassword();
        int newNetworkId = wifiManager.addNetwork(configuration);

        /*
         * 添加失败时按SSID查找已配置的同名网络
         */
        if (newNetworkId == -1) {
            // If no configured network has this SSID either, -1 is still passed to enableNetwork
            // below.
            newNetworkId = findNetworkId(configuration.SSID);
        }

        // Returns 0 when enableNetwork accepts the id and 3 otherwise. A 0 means only that the
        // request was accepted; the link itself is reported later by onWifiConnectionChanged.
        int result;
        if (!wifiManager.enableNetwork(newNetworkId, true)) {
            Logger.warn("WifiShareStateMachine", "unable to connect network " + newNetworkId);
            result = 3;
        } else {
            Logger.info("WifiShareStateMachine", "enableNetwork execute success");
            result = 0;
        }

        /*
         * 使用后把密码置空
         */
        config.setPassword(null);
        return result;
    }

    /**
     * 根据SSID找到系统配置好的wifi中存在的同名网络，并返回NetworkID
     */
    private int findNetworkId(String ssid) {
        // A null list and an empty list both give -1, the same value addNetwork uses for failure.
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        if (networks == null) {
            Logger.error("WifiShareStateMachine", "Get configured network list fail.");
            return -1;
        }

        if (networks.isEmpty()) {
            Logger.error("WifiShareStateMachine", "Configured network list is empty.");
            return -1;
        }

        int targetNetworkId = -1;
        // The search stops at the first exact SSID match. A match whose networkId is negative
        // still ends the search and yields -1.
        for (WifiConfiguration network : networks) {
            if (network.SSID != null && network.SSID.equals(ssid)) {
                Logger.debug("WifiShareStateMachine", "Find configured networkId " + network.networkId);
                if (network.networkId >= 0) {
                    targetNetworkId = network.networkId;
                }
                break;
            }
        }
        return targetNetworkId;
    }

    private void release() {
        // The timer is cancelled under timerLock so this cannot interleave with
        // ConnectTimeoutTask's check. Clearing connectTimer also makes a task that is already
        // running return early.
        synchronized (timerLock) {
            if (connectTimer != null) {
                connectTimer.cancel();
                connectTimer = null;
                Logger.info("WifiShareStateMachine", "[NEARBY_TIMER] cancel wifi connection task");
            }
        }
        tlvChannel.removeListener(tlvListener);
        AdvertiseMonitor.getInstance().unregister(wifiStatusMonitor);

        wifiStatusMonitor = null;
        tlvListener = null;
        // A null resultCallback stops further notifications and tells any pending
        // ConnectTimeoutTask to do nothing. tlvChannel is left set.
        resultCallback = null;
    }

    /**
     * 向发起端发送WiFi共享结果
     *
     * @param errorCode 错误码
     */
    private void sendStatus(int errorCode) {
        // With no channel this returns before notifyResult, so nothing is reported and nothing is
        // released.
        if (tlvChannel == null) {
            return;
        }

        // Status messages carry an empty SSID and password alongside the error code.
        WifiShareConfig config = new WifiShareConfig("", "");
        WifiShareTlv resultTlv = new WifiShareTlv((byte) 2, config, errorCode);
        // The send result is only logged. notifyResult runs whether or not the send succeeded,
        // which ends the session.
        Logger.info("WifiShareStateMachine", "Wifi share sendTlv status: " + tlvChannel.send(resultTlv, null));
        notifyResult(errorCode);
    }

    /**
     * 处理对端返回的连接结果
     */
    private void onConnectResult(int errorCode) {
        Logger.info("WifiShareStateMachine", "onReceiveConnectRes");
        // The peer's code is reported unchanged and the session is released; nothing is sent back.
        notifyResult(errorCode);
    }

    /**
     * 使用shareConfig作为参数连接wifi
     */
    private void connectWithConfig(WifiShareConfig config) {
        // Returns silently on a null config, for example a Wi-Fi enabled event that arrives with
        // no pending config.
        if (config == null || wifiManager == null) {
            return;
        }
        String ssid = wifiManager.getConnectionInfo().getSSID();
        int errorCode;
        // Already on the shared SSID: success (0) is reported at once without adding a network.
        if (ssid.equals(config.getSsid())) {
            errorCode = 0;
        } else {
            // Once the enable is accepted, the result comes later: 0 from onWifiConnectionChanged,
            // or STATUS_TIMEOUT from ConnectTimeoutTask after
            // NearbyConfig.getWifiConnectTimeout().
            if (connectNetwork(config) == 0) {
                synchronized (timerLock) {
                    connectTimer = new ConnectTimeoutTask();
                    TimerScheduler.ensureStarted();
                    // The field is overwritten with the value schedule returns. ConnectTimeoutTask
                    // compares itself with this field, so the timeout fires only if schedule
                    // returns the same task it was given.
                    connectTimer = TimerScheduler.schedule(connectTimer, NearbyConfig.getWifiConnectTimeout());
                    Logger.info("WifiShareStateMachine", "[NEARBY_TIMER] start wifi connection task");
                }
                return;
            } else {
                // Enable rejected: 3 is sent and reported at once, and no timer is started.
                errorCode = 3;
            }
        }
        sendStatus(errorCode);
    }

    /**
     * Checks if the Wi-Fi state is enabled
     */
    private boolean isWifiEnabled() {
        // Only WIFI_STATE_ENABLED counts. In ENABLING or any other state, the config is parked and
        // setWifiEnabled(true) is called again.
        return wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    }

    private void notifyResult(int errorCode) {
        if (resultCallback != null) {
            resultCallback.onResult(errorCode);
        }
        // release runs even when no callback is set, so every reported outcome ends the session.
        release();
    }

    /**
     * 处理接收到的WiFi共享配置请求
     * {@link WifiShareConfig}
     */
    private void onShareConfigReceived(WifiShareConfig config) {
        Logger.info("WifiShareStateMachine", "onReceivedShareConfig");
        if (isWifiEnabled()) {
            connectWithConfig(config);
        } else {
            // Stored for WifiStatusMonitor, which connects with it once Wi-Fi reports enabled. The
            // field is never cleared here.
            this.pendingShareConfig = config;
            wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * <code>WifiStatusMonitor</code> is used for listening to the
     * state change of Wi-Fi.
     */
    private class WifiStatusMonitor extends BleAdvertiseCallback {
        @Override
        public String getTag() {
            return "WifiShare";
        }

        @Override
        public void onWifiStateChanged(int state) {
            Logger.info("WifiShareStateMachine", "On wifi status: " + state);
            // Only the non-scanner side reacts, and only while it is not yet connected. A null
            // pending config makes connectWithConfig return without action.
            if (!isScanner && !isWifiConnected && state == WifiManager.WIFI_STATE_ENABLED) {
                connectWithConfig(pendingShareConfig);
            }
        }

        @Override
        public void onWifiConnectionChanged(boolean isConnected) {
            Logger.info("WifiShareStateMachine", "Monitor is wifi connected: " + isConnected);
            isWifiConnected = isConnected;
            // On the non-scanner side, any connection counts as success: status 0 is sent and the
            // session ends, whichever network was joined.
            if (!isScanner && isConnected) {
                sendStatus(0);
            }
        }
    }

    /**
     * Fails the share with 27 (the status of a Wi-Fi link that did not come up in time) unless
     * the machine rescheduled the task or was released (even before the task was scheduled).
     */
    private class ConnectTimeoutTask extends TimerTask {
        @Override
        public void run() {
            synchronized (timerLock) {
                if (connectTimer != this || resultCallback == null) {
                    return;
                }
            }
            Logger.warn("WifiShareStateMachine", "[NEARBY_TIMER] wifi connection timeout");
            // Sends the timeout status to the peer and reports it locally, which releases the
            // machine.
            sendStatus(WifiChannelManager.STATUS_TIMEOUT);
        }
    }

    private class WifiShareTlvListener implements TlvListener {

        @Override
        public void onTlvReceived(Tlv tlv) {
            if (tlv == null || !(tlv instanceof WifiShareTlv)) {
                return;
            }
            WifiShareTlv receivedTlv = (WifiShareTlv) tlv;
            byte dataType = receivedTlv.getDataType();
            Logger.info("WifiShareStateMachine", "WifiShareTlv onTlvReceived, dataType = " + dataType);
            // Type 1 carries a share config to connect with, and type 2 carries a peer's result
            // code. Other types are ignored.
            switch (dataType) {
                case 1:
                    onShareConfigReceived(receivedTlv.getConfig());
                    break;
                case 2:
                    onConnectResult(receivedTlv.getStatus());
                    break;
                default:
                    break;
            }
        }

        @Override
        public byte getType() {
            return WifiShareTlv.TYPE;
        }
    }
}
