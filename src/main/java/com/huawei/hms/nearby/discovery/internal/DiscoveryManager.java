package com.huawei.hms.nearby.discovery.internal;

import android.content.Context;

import com.huawei.hms.nearby.ConnectionSession;
import com.huawei.hms.nearby.IoChannel;
import com.huawei.hms.nearby.StatusUtil;
import com.huawei.hms.nearby.TlvChannel;

/**
 * Finds the connections the engine in this process holds for the SDK: the TLV channel of a
 * connected endpoint, for the client whose context is given.
 */
public final class DiscoveryManager {
    private static final DiscoveryManager INSTANCE = new DiscoveryManager();

    private DiscoveryManager() {
    }

    public static DiscoveryManager getInstance() {
        return INSTANCE;
    }

    /**
     * A channel over the connection's frames; null when the engine holds no such connection.
     */
    public TlvChannel getTlvChannel(Context context, String endpointId) {
        ConnectionSession session = ConnectionSession.find(StatusUtil.getUid(context), endpointId);
        IoChannel ioChannel = session == null ? null : session.getChannel();
        return ioChannel == null ? null : new TlvChannel(ioChannel, 0);
    }
}
