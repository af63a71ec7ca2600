package com.huawei.hms.nearby;

/**
 * Told by ModuleInitializer and ChannelRegistry each time an engine module or channel comes up.
 */
public class InitListener {
    public void onInitialized(String name) {
        Logger.info("InitListener", name + " initialized");
    }
}
