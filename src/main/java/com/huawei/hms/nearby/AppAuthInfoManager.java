package com.huawei.hms.nearby;

/**
 * The reading name of AppAuthManager: getInstance() hands out that one store.
 */
public final class AppAuthInfoManager {
    private AppAuthInfoManager() {
    }

    public static AppAuthManager getInstance() {
        return AppAuthManager.getInstance();
    }
}
