package com.huawei.hms.nearby;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Brings up the engine's modules once per process, however many engine services are made.
 */
public final class ModuleInitializer {
    /** The engine's modules, in the order they come up. */
    public static final List<String> moduleConfig = Arrays.asList("discovery", "broadcast", "connection", "transfer");

    private static final ModuleInitializer INSTANCE = new ModuleInitializer();

    private final Set<String> initialized = new HashSet<>();

    private ModuleInitializer() {
    }

    public static ModuleInitializer getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(List<String> modules) {
        for (String module : modules) {
            if (initialized.add(module)) {
                ServiceRegistry.notifyInitialized(module);
            }
        }
    }
}
