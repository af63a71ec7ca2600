package com.huawei.hms.nearby;

import com.huawei.hms.nearby.discovery.ConnectCallback;

/**
 * Who a broadcast belongs to: the client's uid and the ConnectCallback its incoming connections
 * are reported to.
 */
public class AdvertiseCallbackInfo {
    private final int uid;

    private final ConnectCallback callback;

    public AdvertiseCallbackInfo(int uid, ConnectCallback callback) {
        this.uid = uid;
        this.callback = callback;
    }

    public int getUid() {
        return uid;
    }

    public ConnectCallback getCallback() {
        return callback;
    }
}
