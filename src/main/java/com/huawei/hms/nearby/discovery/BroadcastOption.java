package com.huawei.hms.nearby.discovery;

/**
 * Options of one broadcast, passed through the engine's startBroadcast.
 */
public class BroadcastOption {
    private final int strategy;

    public BroadcastOption() {
        this(0);
    }

    /** strategy: how the broadcaster's connections are arranged; handed on with each accepted one. */
    public BroadcastOption(int strategy) {
        this.strategy = strategy;
    }

    public int getStrategy() {
        return strategy;
    }
}
