package com.huawei.hms.nearby.framework.internal;

import com.huawei.hms.nearby.AppContextHolder;

/**
 * Another name of AppContextHolder: getContext() hands out the context the engine service set.
 */
public final class KitContextProvider extends AppContextHolder {
    private KitContextProvider() {
    }
}
