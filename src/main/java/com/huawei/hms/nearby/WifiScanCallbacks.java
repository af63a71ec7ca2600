package com.huawei.hms.nearby;

import com.huawei.nstackx.core.ScanCallback;

/**
 * The engine's scan callback for the discovery core: every record found goes to
 * NstackxDiscoverCallback.
 */
final class WifiScanCallbacks {
    private WifiScanCallbacks() {
    }

    static ScanCallback getCallback() {
        return new ScanCallback(NstackxDiscoverCallback.getInstance());
    }
}
