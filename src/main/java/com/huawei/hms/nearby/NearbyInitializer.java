package com.huawei.hms.nearby;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the SDK's one-time start in a process: the first Nearby getter logs the SDK version.
 */
final class NearbyInitializer {
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);

    private NearbyInitializer() {
    }

    static void initialize() {
        if (INITIALIZED.compareAndSet(false, true)) {
            ApiLogger.info("Nearby", "nearby sdk version " + Nearby.getVersion());
        }
    }
}
