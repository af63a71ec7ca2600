/*
 * The stub arrives through onConnected and is cleared by onDisconnected. getService reads it, or
 * waits on apiClient when it is absent.
 */
package com.huawei.hms.nearby;

import android.content.Context;
import android.os.RemoteException;

import com.huawei.hms.nearby.common.delegate.NearbyDelegate;
import com.huawei.hms.nearby.common.service.EngineServiceStub;

/**
 * The delegate of the framework path: the calls go to the system's nearby service, bound through
 * NearbyApiClient as soon as the delegate is made.
 */
class FrameworkDelegate extends NearbyDelegate implements NearbyApiClient.ConnectionListener {
    private static final String TAG = "FrameworkDelegate";

    final NearbyApiClient apiClient;

    private volatile EngineServiceStub service;

    FrameworkDelegate(Context context) {
        Context appContext = context.getApplicationContext();
        // Falls back to the given context when it has no application context.
        this.apiClient = new NearbyApiClient(appContext != null ? appContext : context, this);
        // Binding starts here, so the service may already be connected by the first call.
        this.apiClient.connect();
    }

    @Override
    protected EngineServiceStub getService() throws RemoteException {
        // The volatile field is read once into a local, so an onDisconnected in between cannot
        // null it between the check and the return.
        EngineServiceStub current = service;
        if (current == null) {
            current = apiClient.awaitService();
        }
        if (current == null) {
            // Callers get a RemoteException, not null, when no service is bound even after
            // waiting.
            throw new RemoteException("nearby service not connected");
        }
        return current;
    }

    @Override
    public void onConnected(EngineServiceStub boundService) {
        ApiLogger.info(TAG, "nearby service connected");
        this.service = boundService;
    }

    @Override
    public void onDisconnected() {
        ApiLogger.info(TAG, "nearby service disconnected");
        this.service = null;
    }
}
