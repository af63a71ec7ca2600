/*
 * Process-wide singleton for nearby scanning, advertising, connections, payloads and Wi-Fi share,
 * which forwards nearly every call to a delegate chosen once in the constructor. FrameworkDelegate
 * is used when FrameworkChecker reports framework support; otherwise StandaloneDelegate is built
 * with app auth info read from the context. Only the standalone path registers activity lifecycle
 * callbacks. Wi-Fi share start, stop and restart run only with StandaloneDelegate, asynchronously
 * through TaskRunner, and do nothing with FrameworkDelegate. The forwarded remote calls pass
 * RemoteException on to the caller.
 */
package com.huawei.hms.nearby;

import android.app.Activity;
import android.content.Context;
import android.os.RemoteException;

import com.huawei.hms.api.Api;
import com.huawei.hms.common.HuaweiApi;
import com.huawei.hms.nearby.common.AppAuthInfo;
import com.huawei.hms.nearby.common.delegate.NearbyDelegate;
import com.huawei.hms.nearby.discovery.BroadcastOption;
import com.huawei.hms.nearby.discovery.ConnectListener;
import com.huawei.hms.nearby.discovery.ScanListener;
import com.huawei.hms.nearby.discovery.ScanOption;
import com.huawei.hms.nearby.framework.internal.FrameworkChecker;
import com.huawei.hms.nearby.transfer.Data;
import com.huawei.hms.nearby.transfer.DataListener;
import com.huawei.hms.nearby.wifishare.WifiShareListener;

import java.util.List;

public class NearbyWifiShareClient extends HuaweiApi {
    private static final Api<Object> API = new Api<>("nearby.connectin.api");
    private static final NearbyClientBuilder SETTINGS = new NearbyClientBuilder();
    /**
     * volatile makes a fully built instance visible to threads that skip the lock in getInstance.
     */
    private static volatile NearbyWifiShareClient instance;
    /**
     * Kept for TaskRunner when Wi-Fi share operations are scheduled.
     */
    private final Context mContext;
    private NearbyDelegate delegate;

    private NearbyWifiShareClient(Context context) {
        super(context, API, null, SETTINGS, BaseNearbyApi.KIT_SDK_VERSION);
        this.mContext = context;
        // The framework path returns here, so it builds no auth info and registers no lifecycle
        // callbacks.
        if (FrameworkChecker.isFrameworkSupported()) {
            this.delegate = new FrameworkDelegate(context);
            return;
        }
        this.delegate = new StandaloneDelegate(context, buildAuthInfo(context));
        // Callbacks are registered only when the context resolves to an activity; the handler gets
        // this client, whose delegate it can read through getDelegate.
        Activity activity = ActivityUtil.findActivity(context);
        if (activity != null) {
            activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleHandler(activity, this));
        }
    }

    /**
     * Double-checked locking. The context of the first call builds the instance, and contexts
     * passed later are ignored.
     */
    public static NearbyWifiShareClient getInstance(Context context) {
        if (instance == null) {
            synchronized (NearbyWifiShareClient.class) {
                if (instance == null) {
                    instance = new NearbyWifiShareClient(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns null so the call fits the value-returning lambda that TaskRunner runs.
     */
    private static Object doStop(StandaloneDelegate wifiShareDelegate) throws Exception {
        wifiShareDelegate.stopWifiShare();
        return null;
    }

    /**
     * Holds the same fields as NearbyApiImpl.getAuthInfo, but reads package name, API key, region
     * and version name from the context through StatusUtil.
     */
    private AppAuthInfo buildAuthInfo(Context context) {
        AppAuthInfo appAuthInfo = new AppAuthInfo();
        appAuthInfo.setAppId(super.getAppID());
        appAuthInfo.setPackageName(StatusUtil.getPackageName(context));
        appAuthInfo.setApiKey(StatusUtil.getApiKey(context));
        appAuthInfo.setRegion(StatusUtil.getRegion(context));
        appAuthInfo.setVersionName(StatusUtil.getVersionName(context));
        appAuthInfo.setSdkVersion(String.valueOf(getKitSdkVersion()));
        return appAuthInfo;
    }

    private static Object doStart(StandaloneDelegate wifiShareDelegate) throws Exception {
        wifiShareDelegate.startWifiShare();
        return null;
    }

    private static Object doRestart(StandaloneDelegate wifiShareDelegate) throws Exception {
        wifiShareDelegate.restartWifiShare();
        return null;
    }

    public int cancelPayload(long payloadId) throws RemoteException {
        return this.delegate.cancelPayload(payloadId);
    }

    public int startScan(String serviceId, ScanListener scanListener, ScanOption scanOption) throws RemoteException {
        return this.delegate.startScan(serviceId, scanListener, scanOption);
    }

    public int acceptConnection(String endpointId, DataListener dataListener) throws RemoteException {
        return this.delegate.acceptConnection(endpointId, dataListener);
    }

    public int requestConnect(String name, String endpointId, ConnectListener connectListener) throws RemoteException {
        return this.delegate.requestConnect(name, endpointId, connectListener);
    }

    public int startAdvertising(String name, String serviceId, ConnectListener connectListener, BroadcastOption broadcastOption) throws RemoteException {
        return this.delegate.startAdvertising(name, serviceId, connectListener, broadcastOption);
    }

    public int sendPayload(List<String> endpointIds, Data data) throws RemoteException {
        return this.delegate.sendPayload(endpointIds, data);
    }

    public void stopAll() throws RemoteException {
        this.delegate.stopAll();
    }

    public void disconnect(String endpointId) throws RemoteException {
        this.delegate.disconnect(endpointId);
    }

    public void registerWifiShareListener(String key, WifiShareListener wifiShareListener) throws RemoteException {
        this.delegate.registerWifiShareListener(key, wifiShareListener);
    }

    public int rejectConnection(String endpointId) throws RemoteException {
        return this.delegate.rejectConnection(endpointId);
    }

    /**
     * Returns null if the delegate is neither FrameworkDelegate nor StandaloneDelegate.
     */
    public WifiShare getWifiShare() {
        NearbyDelegate nearbyDelegate = this.delegate;
        if (nearbyDelegate instanceof FrameworkDelegate) {
            return ((FrameworkDelegate) nearbyDelegate).getWifiShare();
        }
        if (nearbyDelegate instanceof StandaloneDelegate) {
            return ((StandaloneDelegate) nearbyDelegate).getWifiShare();
        }
        return null;
    }

    public void stopWifiShare() {
        NearbyDelegate nearbyDelegate = this.delegate;
        if (nearbyDelegate instanceof StandaloneDelegate) {
            StandaloneDelegate wifiShareDelegate = (StandaloneDelegate) nearbyDelegate;
            // The call returns at once; the stop runs later through TaskRunner, and any exception
            // from stopWifiShare is left to TaskRunner.
            TaskRunner.execute(this.mContext, 1, () -> doStop(wifiShareDelegate));
        }
    }

    public void stopEndpoint(String endpointId) throws RemoteException {
        this.delegate.stopEndpoint(endpointId);
    }

    public void startWifiShare() {
        NearbyDelegate nearbyDelegate = this.delegate;
        if (nearbyDelegate instanceof StandaloneDelegate) {
            StandaloneDelegate wifiShareDelegate = (StandaloneDelegate) nearbyDelegate;
            // Start passes 0 to TaskRunner, where stop and restart pass 1.
            TaskRunner.execute(this.mContext, 0, () -> doStart(wifiShareDelegate));
        }
    }

    public void connect(String endpointId) throws RemoteException {
        this.delegate.connect(endpointId);
    }

    public void restartWifiShare() {
        NearbyDelegate nearbyDelegate = this.delegate;
        if (nearbyDelegate instanceof StandaloneDelegate) {
            StandaloneDelegate wifiShareDelegate = (StandaloneDelegate) nearbyDelegate;
            TaskRunner.execute(this.mContext, 1, () -> doRestart(wifiShareDelegate));
        }
    }

    public void stopAdvertising() throws RemoteException {
        this.delegate.stopAdvertising();
    }

    public void stopScan() throws RemoteException {
        this.delegate.stopScan();
    }

    /** The delegate chosen at construction, for the lifecycle handler. */
    NearbyDelegate getDelegate() {
        return this.delegate;
    }
}
