/*
 * Result callback for starting a Wi-Fi P2P peer discovery. On success it asks the manager to
 * connect to the stored device address; on failure it only logs the reason, so no connect is
 * attempted.
 */
package com.huawei.hms.nearby;

import android.net.wifi.p2p.WifiP2pManager;

class WifiPeerDiscoverListener implements WifiP2pManager.ActionListener {
    final WifiChannelManager manager;
    final String address;

    WifiPeerDiscoverListener(WifiChannelManager wifiChannelManager, String deviceAddress) {
        this.manager = wifiChannelManager;
        this.address = deviceAddress;
    }

    @Override
    public void onFailure(int reason) {
        Logger.info("WifiChannelManager", "start find peer failed reason is " + reason);
    }

    @Override
    public void onSuccess() {
        Logger.info("WifiChannelManager", "start discover peer success");
        this.manager.connectPeer(this.address);
    }
}
