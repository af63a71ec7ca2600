/*
 * Timer task that fails a pending Wi-Fi channel connect. If the manager is still not connected
 * when it runs, it sets the timeout status, reports failure with STATUS_TIMEOUT to the connect
 * listener and releases the manager.
 */
package com.huawei.hms.nearby;

import java.util.TimerTask;

class WifiChannelConnectTimeoutTask extends TimerTask {
    final WifiChannelManager manager;

    WifiChannelConnectTimeoutTask(WifiChannelManager wifiChannelManager) {
        this.manager = wifiChannelManager;
    }

    @Override
    public void run() {
        // A connection that completed first makes the timer do nothing.
        if (this.manager.connected) {
            return;
        }
        Logger.info("WifiChannelManager", "connect wifi channel timeout");
        this.manager.updateStatus(WifiChannelManager.STATUS_TIMEOUT);
        this.manager.connectListener.onConnectResult(false, WifiChannelManager.STATUS_TIMEOUT, null, this.manager.channelInfo);
        this.manager.release();
    }
}
