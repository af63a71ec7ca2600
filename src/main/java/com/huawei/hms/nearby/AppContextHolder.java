package com.huawei.hms.nearby;

import android.content.Context;

/**
 * The one process-wide context of the engine, set by NearbyEngineService before any engine
 * singleton is made. ContextHolder and framework.internal.KitContextProvider are the same holder
 * under other names.
 */
public class AppContextHolder {
    private static volatile Context context;

    protected AppContextHolder() {
    }

    public static void setContext(Context newContext) {
        context = newContext;
    }

    public static Context getContext() {
        return context;
    }
}
