/*
 * Holds the fixed tuning values used across the nearby engine: timeouts, retry limits, buffer and
 * chunk sizes, and thread-pool limits. Every field is private static with no setter, so each value
 * is effectively a constant read through its getter. NearbyScheduledExecutor reads the pool values
 * and P2pConnectWaitTask reads the wait timeout.
 */
package com.huawei.hms.nearby;

public class EngineConfig {
    /**
     * The heartbeat values are boxed Long, so their getters return Long rather than long; they are
     * initialised here and never reassigned.
     */
    private static Long heartbeatIntervalMs = 5000L;
    private static Long heartbeatTimeoutMs = 40000L;
    private static int maxRetryCount = 3;
    private static int maxSendAttempts = 5;
    private static int maxWorkerCount = 7;
    private static int readBufferSize = 1000;
    private static int writeBufferSize = 1000;
    private static int socketTimeoutMs = 30000;
    private static int connectTimeoutMs = 8000;
    private static int discoveryTimeoutMs = 25000;
    private static int packetSize = 1024;
    private static int chunkSize = 1024;
    private static int waitTimeoutMs = 25000;
    /**
     * 15 * 1024 * 1024 = 15,728,640 bytes, computed in int arithmetic well below the int limit.
     */
    private static int maxDataSizeBytes = 15 * 1024 * 1024;
    private static int maxBroadcastRetries = 3;
    /**
     * 60 * 1024 = 61,440 bytes.
     */
    private static int maxReadChunkBytes = 60 * 1024;
    private static int sessionTimeoutMs = 30000;
    private static int pollIntervalMs = 3000;
    private static int keepAliveIntervalMs = 5000;
    private static int retryDelayMs = 1000;
    /**
     * A core size of 0 means the scheduled executor built from these values keeps no core threads,
     * so its workers are subject to the 60-second keepAliveSeconds timeout.
     */
    private static int corePoolSize = 0;
    private static int maxPoolSize = 20;
    private static int maxConnections = 40;
    private static int keepAliveSeconds = 60;
    private static int maxQueuedTasks = 100;

    public static int getPollIntervalMs() {
        return pollIntervalMs;
    }

    public static int getWaitTimeoutMs() {
        return waitTimeoutMs;
    }

    public static int getRetryDelayMs() {
        return retryDelayMs;
    }

    public static int getSocketTimeoutMs() {
        return socketTimeoutMs;
    }

    /**
     * Returns a literal rather than a field; it currently equals waitTimeoutMs (25000), but
     * changing that field does not change this value.
     */
    public static int getDefaultWaitTimeoutMs() {
        return 25000;
    }

    public static Long getHeartbeatIntervalMs() {
        return heartbeatIntervalMs;
    }

    /**
     * Like the other getDefault getters, this returns a literal (2) that no field backs, so it
     * cannot be tuned through the fields above.
     */
    public static int getDefaultRetryCount() {
        return 2;
    }

    public static int getDefaultDelayMs() {
        return 2000;
    }

    public static int getCorePoolSize() {
        return corePoolSize;
    }

    public static int getKeepAliveSeconds() {
        return keepAliveSeconds;
    }

    public static int getReadBufferSize() {
        return readBufferSize;
    }

    public static int getKeepAliveIntervalMs() {
        return keepAliveIntervalMs;
    }

    public static int getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    public static int getMaxBroadcastRetries() {
        return maxBroadcastRetries;
    }

    public static int getMaxDataSizeBytes() {
        return maxDataSizeBytes;
    }

    public static int getMaxRetryCount() {
        return maxRetryCount;
    }

    public static Long getHeartbeatTimeoutMs() {
        return heartbeatTimeoutMs;
    }

    public static int getPacketSize() {
        return packetSize;
    }

    public static int getWriteBufferSize() {
        return writeBufferSize;
    }

    /**
     * Returns 1000 ms, which differs from pollIntervalMs (3000), so the two poll getters are not
     * interchangeable.
     */
    public static int getDefaultPollIntervalMs() {
        return 1000;
    }

    public static int getMaxSendAttempts() {
        return maxSendAttempts;
    }

    public static int getMaxWorkerCount() {
        return maxWorkerCount;
    }

    public static int getMaxPoolSize() {
        return maxPoolSize;
    }

    public static int getMaxQueuedTasks() {
        return maxQueuedTasks;
    }

    public static int getMaxConnections() {
        return maxConnections;
    }

    public static int getDiscoveryTimeoutMs() {
        return discoveryTimeoutMs;
    }

    public static int getChunkSize() {
        return chunkSize;
    }

    public static int getMaxReadChunkBytes() {
        return maxReadChunkBytes;
    }

    public static int getSessionTimeoutMs() {
        return sessionTimeoutMs;
    }
}
