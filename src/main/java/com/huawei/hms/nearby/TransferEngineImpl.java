/*
 * A TransferEngine bound to the context passed in at construction, which it keeps for its
 * lifetime.
 */
package com.huawei.hms.nearby;

import android.content.Context;

import com.huawei.hms.nearby.transfer.TransferEngine;

/**
 * The transfer engine of one context.
 */
public class TransferEngineImpl extends TransferEngine {
    private final Context context;

    public TransferEngineImpl(Context context) {
        this.context = context;
    }
}
