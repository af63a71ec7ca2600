package com.huawei.hms.nearby.common.aidl;

import android.os.IBinder;

import com.huawei.hms.nearby.ApiLogger;
import com.huawei.hms.nearby.common.service.EngineServiceStub;

/**
 * Turns the binder that the nearby service hands a bound client into the service's calls.
 */
public final class ServiceStub {
    private ServiceStub() {
    }

    /**
     * The engine's binder itself; null for a null binder or one that is not the engine's.
     */
    public static EngineServiceStub asInterface(IBinder binder) {
        if (binder instanceof EngineServiceStub) {
            return (EngineServiceStub) binder;
        }
        if (binder != null) {
            ApiLogger.warn("ServiceStub", "the bound binder is not the nearby engine's");
        }
        return null;
    }
}
