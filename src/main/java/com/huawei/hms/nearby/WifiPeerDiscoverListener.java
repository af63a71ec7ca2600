package com.huawei.hms.nearby;

import android.net.wifi.p2p.WifiP2pManager;

/**
 * connectPeer to the stored address runs only after discovery starts successfully. A failure is
 * only logged, and no connection is attempted.
 */
class WifiPeerDiscoverListener implements WifiP2pManager.ActionListener {
    final WifiChannelManager manager;
    final String address;

    WifiPeerDiscoverListener(WifiChannelManager wifiChannelManager, String str) {
        this.manager = wifiChannelManager;
        this.address = str;
    }

    @Override
    public void onFailure(int reason) {
        StringBuilder sb = new StringBuilder();
        sb.append("start find peer failed reason is ");
        sb.append(reason);
        Logger.info("WifiChannelManager", sb.toString());
    }

    @Override
    public void onSuccess() {
        Logger.info("WifiChannelManager", "start discover peer success");
        this.manager.connectPeer(this.address);
    }
}
