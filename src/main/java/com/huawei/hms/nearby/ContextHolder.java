package com.huawei.hms.nearby;

/**
 * Another name of AppContextHolder: getContext() hands out the context the engine service set.
 */
public final class ContextHolder extends AppContextHolder {
    private ContextHolder() {
    }
}
