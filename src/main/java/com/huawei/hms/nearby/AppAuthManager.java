package com.huawei.hms.nearby;

import com.huawei.hms.nearby.common.AppAuthInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The auth info of each calling app, by uid. The engine service writes it here; the analytics
 * read it through AppAuthInfoManager, the same store.
 */
public class AppAuthManager {
    private static final AppAuthManager INSTANCE = new AppAuthManager();

    private final Map<Integer, AppAuthInfo> authInfos = new HashMap<>();

    AppAuthManager() {
    }

    public static AppAuthManager getInstance() {
        return INSTANCE;
    }

    public synchronized void putAuthInfo(int uid, AppAuthInfo authInfo) {
        authInfos.put(uid, authInfo);
    }

    public synchronized void removeAuthInfo(int uid) {
        authInfos.remove(uid);
    }

    /** Null when the uid has not registered. */
    public synchronized AppAuthInfo getAuthInfo(int uid) {
        return authInfos.get(uid);
    }
}
