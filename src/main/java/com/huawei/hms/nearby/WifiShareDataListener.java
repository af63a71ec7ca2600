package com.huawei.hms.nearby;

import android.content.Context;

import com.huawei.hms.nearby.discovery.internal.DiscoveryManager;
import com.huawei.hms.nearby.transfer.DataListener;

/**
 * The data listener of an accepted Wi-Fi share connection. The share sends no data payloads (its
 * frames go over the connection's TLV channel), so it only keeps where the connection is found.
 */
class WifiShareDataListener implements DataListener {
    final DiscoveryManager discoveryManager;

    final Context context;

    WifiShareDataListener(DiscoveryManager discoveryManager, Context context) {
        this.discoveryManager = discoveryManager;
        this.context = context;
    }
}
