package com.huawei.hms.nearby;

/**
 * Holds the InitListener of the engine service made last; the initializers tell it what they
 * bring up.
 */
public final class ServiceRegistry {
    private static volatile InitListener listener;

    private ServiceRegistry() {
    }

    public static void register(InitListener initListener) {
        listener = initListener;
    }

    static void notifyInitialized(String name) {
        InitListener current = listener;
        if (current != null) {
            current.onInitialized(name);
        }
    }
}
