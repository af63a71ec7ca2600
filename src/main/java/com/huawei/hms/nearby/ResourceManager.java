package com.huawei.hms.nearby;

/**
 * Counts the references held on the shared engine: each engine service takes one when it is
 * made and gives it back in release().
 */
public final class ResourceManager {
    private static final ResourceManager INSTANCE = new ResourceManager();

    private int references;

    private ResourceManager() {
    }

    public static ResourceManager getInstance() {
        return INSTANCE;
    }

    public synchronized void acquire() {
        references++;
    }

    /** Never goes below zero, so an extra release cannot hide a later acquire. */
    public synchronized void release() {
        if (references > 0) {
            references--;
        }
    }

    public synchronized boolean isIdle() {
        return references == 0;
    }
}
