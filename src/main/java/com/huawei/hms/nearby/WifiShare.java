package com.huawei.hms.nearby;

import android.os.RemoteException;

import com.huawei.hms.nearby.common.delegate.NearbyDelegate;

/**
 * The Wi-Fi share side of a client's delegate: the calls a share makes on the connections the
 * delegate holds.
 */
public class WifiShare {
    private final NearbyDelegate delegate;

    public WifiShare(NearbyDelegate delegate) {
        this.delegate = delegate;
    }

    /** Ends the share's connection with the endpoint. */
    public void rejectConnect(String endpointId) throws RemoteException {
        delegate.rejectConnection(endpointId);
    }
}
