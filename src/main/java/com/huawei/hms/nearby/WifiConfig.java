package com.huawei.hms.nearby;

/**
 * How WifiConnectTask connects its socket: how many attempts and how long each may take (ms).
 */
public final class WifiConfig {
    private WifiConfig() {
    }

    public static int getRetryNum() {
        return EngineConfig.getMaxRetryCount();
    }

    public static int getConnectTimeout() {
        return EngineConfig.getConnectTimeoutMs();
    }
}
