/*
 * Keeps the context it was built with and adds no calls to DiscoveryEngine.
 */
package com.huawei.hms.nearby.discovery.internal;

import android.content.Context;

import com.huawei.hms.nearby.discovery.DiscoveryEngine;

/**
 * The discovery engine of one context.
 */
public class DiscoveryEngineImpl extends DiscoveryEngine {
    private final Context context;

    public DiscoveryEngineImpl(Context context) {
        this.context = context;
    }
}
