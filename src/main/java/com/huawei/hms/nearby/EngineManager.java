package com.huawei.hms.nearby;

import android.content.Context;

/**
 * Owns the one EngineCore all engine services share: init makes it when there is none, destroy
 * drops it once the last client has released it.
 */
public final class EngineManager {
    private static final EngineManager INSTANCE = new EngineManager();

    private EngineCore engineCore;

    private EngineManager() {
    }

    public static EngineManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        if (engineCore == null) {
            engineCore = new EngineCore();
            Logger.info("EngineManager", "engine created");
        }
    }

    /** Null after destroy, until the next init. */
    public synchronized EngineCore getEngineCore() {
        return engineCore;
    }

    public synchronized void removeClient(int uid) {
        if (engineCore != null) {
            engineCore.removeClient(uid);
        }
    }

    /** Idle when no engine service holds a reference any more. */
    public boolean isIdle() {
        return ResourceManager.getInstance().isIdle();
    }

    public synchronized void destroy() {
        engineCore = null;
        Logger.info("EngineManager", "engine destroyed");
    }
}
