package com.huawei.hms.nearby;

import android.content.Context;
import android.os.PowerManager;

/**
 * When a screen-bound BLE scan may run: only while the screen is on. Without a context or power
 * service the screen counts as on.
 */
final class ScanPolicy {
    private ScanPolicy() {
    }

    static boolean isScreenOn() {
        Context context = AppContextHolder.getContext();
        if (context == null) {
            return true;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager == null || powerManager.isInteractive();
    }
}
