package com.huawei.hms.nearby;

import android.content.Context;
import android.os.RemoteException;

import com.huawei.hms.nearby.common.AppAuthInfo;
import com.huawei.hms.nearby.common.delegate.NearbyDelegate;
import com.huawei.hms.nearby.common.service.EngineServiceStub;

/**
 * The delegate of the standalone path: the engine runs in this process, as a NearbyEngineService
 * made for the app's context and auth info. A release drops it; a later call makes it again.
 */
class StandaloneDelegate extends NearbyDelegate {
    private final Context context;

    private final AppAuthInfo authInfo;

    private NearbyEngineService service;

    StandaloneDelegate(Context context, AppAuthInfo authInfo) {
        this.context = context;
        this.authInfo = authInfo;
        this.service = new NearbyEngineService(context, authInfo);
    }

    @Override
    protected synchronized EngineServiceStub getService() {
        if (service == null) {
            service = new NearbyEngineService(context, authInfo);
        }
        return service;
    }

    /** The app left the front: the engine holds this client's work back. */
    synchronized void pause() {
        if (service != null) {
            service.pauseClient();
        }
    }

    synchronized void resume() {
        if (service != null) {
            service.resumeClient();
        }
    }

    /** The app's screen is gone: the engine drops this client. */
    synchronized void release() {
        if (service != null) {
            service.release();
            service = null;
        }
    }

    void startWifiShare() throws RemoteException {
        getService().startWifiShare(context.getPackageName(), toWifiShareCallback());
    }

    void stopWifiShare() throws RemoteException {
        getService().stopWifiShare();
    }

    void restartWifiShare() throws RemoteException {
        getService().resetWifiShare();
    }
}
