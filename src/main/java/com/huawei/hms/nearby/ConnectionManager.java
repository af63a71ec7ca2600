package com.huawei.hms.nearby;

import android.content.Context;

/**
 * The connection side of one engine service: the context it runs in and the service it serves.
 */
public class ConnectionManager {
    private final Context context;
    private final NearbyEngineService service;

    public ConnectionManager(Context context, NearbyEngineService service) {
        this.context = context;
        this.service = service;
    }
}
