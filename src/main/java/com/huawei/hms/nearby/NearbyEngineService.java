/*
 * Binder service behind the nearby API. Each call resolves the caller's uid, checks permission and
 * Bluetooth state where needed, and delegates to the EngineCore owned by EngineManager. Successful
 * scans, connects and sends are recorded with ApiCallTracker and reported with their duration.
 * Clients register a binder token, and a ClientDeathRecipient per token removes the client's
 * engine state and auth info when its process dies. clientRecords and clientLock are shared by
 * registration, unregistration and death handling.
 */
package com.huawei.hms.nearby;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.hms.nearby.common.AppAuthInfo;
import com.huawei.hms.nearby.common.internal.PermissionCheck;
import com.huawei.hms.nearby.common.service.EngineServiceStub;
import com.huawei.hms.nearby.discovery.BroadcastOption;
import com.huawei.hms.nearby.discovery.ConnectCallback;
import com.huawei.hms.nearby.discovery.DiscoveryCallback;
import com.huawei.hms.nearby.discovery.ScanOption;
import com.huawei.hms.nearby.transfer.Data;
import com.huawei.hms.nearby.transfer.TransferCallback;
import com.huawei.hms.nearby.wifishare.WifiShareCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class NearbyEngineService extends EngineServiceStub {
    /**
     * Maps each registered client's binder token to its death recipient; reads go lock-free
     * through the concurrent map, while creation, removal and death handling also hold clientLock.
     */
    private final Map<IBinder, ClientDeathRecipient> clientRecords = new ConcurrentHashMap<>();
    /**
     * Serialises client creation, unregistration, death handling and notifyClientDied, so a binder
     * death cannot interleave with a registration of the same token.
     */
    private final Object clientLock = new Object();
    private Context context;
    private EngineManager engineManager;
    private ConnectionManager connectionManager;

    /**
     * The app context is stored in AppContextHolder before any engine singleton is created,
     * because singletons such as WifiBroadcaster read it once at creation. The ResourceManager
     * acquire here is matched by the release in release(), and the caller's auth info is stored
     * under its uid.
     */
    public NearbyEngineService(Context context, AppAuthInfo appAuthInfo) {
        this.context = context;
        AppContextHolder.setContext(context);
        ServiceRegistry.register(new InitListener());
        ModuleInitializer.getInstance().initialize(ModuleInitializer.moduleConfig);
        ChannelRegistry.getInstance().initialize(ChannelRegistry.channelConfig);
        this.engineManager = EngineManager.getInstance();
        this.engineManager.init(this.context);
        ResourceManager.getInstance().acquire();
        AppAuthManager.getInstance().putAuthInfo(getCallerUid(), appAuthInfo);
        connectionManager = new ConnectionManager(context, this);
    }

    /**
     * Double-checked creation under clientLock. The recipient is linked to the token before it is
     * stored, so a token whose process is already dead (RemoteException) is never recorded and
     * null is returned. Auth info is also stored under the recipient's Binder uid.
     */
    private ClientDeathRecipient getOrCreateClient(IBinder token, AppAuthInfo authInfo) {
        ClientDeathRecipient deathRecipient = clientRecords.get(token);
        if (deathRecipient == null) {
            synchronized (this.clientLock) {
                deathRecipient = this.clientRecords.get(token);
                if (deathRecipient == null) {
                    deathRecipient = new ClientDeathRecipient(token, authInfo);
                    try {
                        token.linkToDeath(deathRecipient, 0);
                    } catch (RemoteException exception) {
                        return null;
                    }
                    this.clientRecords.put(token, deathRecipient);
                    AppAuthManager.getInstance().putAuthInfo(deathRecipient.getUid(), authInfo);
                }
            }
        }
        return deathRecipient;
    }

    private ClientDeathRecipient getClient(IBinder key) {
        return this.clientRecords.get(key);
    }

    private int getCallerUid() {
        return StatusUtil.getUid(this.context);
    }

    private EngineCore getEngine() {
        return engineManager.getEngineCore();
    }

    @Override
    public int cancelDataTransfer(long dataId) throws RemoteException {
        int uid = getCallerUid();
        return getEngine().cancelDataTransfer(uid, dataId);
    }

    @Override
    public int startScan(String serviceId, DiscoveryCallback callback, ScanOption scanOption) throws RemoteException {
        long start = System.currentTimeMillis();
        int uid = getCallerUid();
        // Scan and broadcast run the permission check with argument 1 first, and a non-zero result
        // is returned as is, ahead of any Bluetooth check.
        int permissionStatus = PermissionCheck.checkPermissionForUid(this.context, uid, 1);
        if (permissionStatus != 0) {
            return permissionStatus;
        } else {
            // Returns 8020 when Bluetooth is off and 8021 when it is restricted. These early
            // returns skip tracking and analytics, so only calls that reach the engine are
            // reported.
            if (!BluetoothController.getInstance().isEnabled()) {
                return 8020;
            } else if (BluetoothController.getInstance().isRestricted()) {
                return 8021;
            }

            int statusCode = getEngine().startScan(uid, serviceId, callback, scanOption);
            if (statusCode == 0) {
                // Only a zero status starts an API-timing record; the analytics report below
                // covers every engine result, with the elapsed time in ms.
                ApiCallTracker.recordApiStart(uid, "nearby.discovery.startScanInfo", start);
            }

            AnalyticsReporter.reportApiCall(statusCode, start, System.currentTimeMillis() - start, "nearby.discovery.startScan");
            return statusCode;
        }
    }

    @Override
    public int acceptConnect(String endpointId, TransferCallback callback) throws RemoteException {
        // Accepting a connection checks only Bluetooth state, not permission.
        if (!BluetoothController.getInstance().isEnabled()) {
            return 8020;
        } else if (BluetoothController.getInstance().isRestricted()) {
            return 8021;
        }

        int uid = getCallerUid();
        return getEngine().acceptConnect(uid, endpointId, callback);
    }

    @Override
    public int requestConnect(String name, String remoteEndpointId, ConnectCallback connectCallback) throws RemoteException {
        long start = System.currentTimeMillis();
        // requestConnect also skips the permission check; its timing record is keyed by the remote
        // endpoint id.
        if (!BluetoothController.getInstance().isEnabled()) {
            return 8020;
        } else if (BluetoothController.getInstance().isRestricted()) {
            return 8021;
        }

        int uid = getCallerUid();
        int statusCode = getEngine().requestConnect(uid, name, remoteEndpointId, connectCallback);
        if (statusCode == 0) {
            ApiCallTracker.recordConnectStart(uid, remoteEndpointId, "nearby.discovery.requestConnectInfo", start);
        }

        AnalyticsReporter.reportApiCall(statusCode, start, System.currentTimeMillis() - start, "nearby.discovery.requestConnect");
        return statusCode;
    }

    @Override
    public int startBroadcast(String name, String serviceId, ConnectCallback connectCallback, BroadcastOption broadcastOption) throws RemoteException {
        int uid = getCallerUid();
        int permissionStatus = PermissionCheck.checkPermissionForUid(this.context, uid, 1);
        if (permissionStatus != 0) {
            return permissionStatus;
        } else if (!BluetoothController.getInstance().isEnabled()) {
            return 8020;
        } else if (BluetoothController.getInstance().isRestricted()) {
            return 8021;
        }

        ApiLogger.info("NearbyEngineService", "Calling Uid: " + uid);
        return getEngine().startBroadcast(uid, name, serviceId, connectCallback, broadcastOption);
    }

    @Override
    public int sendData(List<String> receivers, Data data) throws RemoteException {
        long start = System.currentTimeMillis();
        int uid = getCallerUid();
        // Only type 1 data needs the permission check, with argument 2; other types go straight to
        // conversion.
        if (data.getType() == 1) {
            int permissionStatus = PermissionCheck.checkPermissionForUid(this.context, uid, 2);
            if (permissionStatus != 0) {
                return permissionStatus;
            }
        }

        FileSession request;
        // Type 3 data is a stream. A new stream is built from its ParcelFileDescriptor and wrapped
        // with the original data id, so the tracking below still matches the id the caller knows.
        // A descriptor that yields no input stream returns -1 with no analytics report.
        if (data.getType() == 3) {
            Data.Stream streamData = Data.Stream.fromParcelFileDescriptor(data.asStream().asParcelFileDescriptor());
            if (streamData.asInputStream() == null) {
                ApiLogger.error("NearbyEngineService", "fail to get inputstream from pfd.");
                return -1;
            }

            Data streamCopy = Data.fromStream(streamData, data.getId());
            request = MessageConverter.convert(streamCopy);
        } else {
            request = MessageConverter.convert(data);
        }

        int statusCode = getEngine().sendData(uid, receivers, request);
        // The owner uid is recorded only for accepted sends, keyed by the caller's data id.
        if (statusCode == 0) {
            ApiCallTracker.recordDataOwner(data.getId(), uid);
            ApiCallTracker.recordDataStart("nearby.transfer.sendDataInfo", data.getId(), start);
        }

        AnalyticsReporter.reportApiCallWithType(statusCode, start, System.currentTimeMillis() - start, "nearby.transfer.sendData", data.getType());
        return statusCode;
    }

    @Override
    public void disconnectAll() throws RemoteException {
        int uid = getCallerUid();
        getEngine().disconnectAll(uid);
    }

    /**
     * Called from binderDied while clientLock is already held, which works because Java monitors
     * are reentrant. It drops the uid from the engine and the auth store and flushes pending
     * analytics.
     */
    public void notifyClientDied(int uid) {
        synchronized(this.clientLock) {
            ApiLogger.info("NearbyEngineService", "notifyClientDied begin");
            this.engineManager.removeClient(uid);
            AppAuthManager.getInstance().removeAuthInfo(uid);
            HiAnalyticsReporter.getInstance().clearResources();
            ApiLogger.info("NearbyEngineService", "notifyClientDied end");
        }
    }

    @Override
    public void unregisterClient(IBinder token) {
        // Unlinking before removal stops later death callbacks for this token. Unlike a death,
        // unregistering leaves the engine's state for the uid in place.
        ClientDeathRecipient deathRecipient = getClient(token);
        if (deathRecipient != null) {
            token.unlinkToDeath(deathRecipient, 0);
            synchronized(this.clientLock) {
                this.clientRecords.remove(token);
            }

            ApiLogger.info("NearbyEngineService", "unregisterClient " + deathRecipient.getAuthInfo().getPackageName());
        } else {
            ApiLogger.info("NearbyEngineService", "unregisterClient, but token null.");
        }
    }

    @Override
    public void registerClient(IBinder token, AppAuthInfo authInfo) {
        // A null result means no record was made, for example when linkToDeath threw; the call
        // still returns normally.
        ClientDeathRecipient deathRecipient = getOrCreateClient(token, authInfo);
        if (deathRecipient != null) {
            ApiLogger.info("NearbyEngineService", "registerClient " + authInfo.getPackageName());
        } else {
            ApiLogger.info("NearbyEngineService", "registerClient, but token null.");
        }
    }

    @Override
    public void startWifiShare(String packageName, WifiShareCallback callback) throws RemoteException {
    }

    @Override
    public void stopWifiShare() throws RemoteException {
    }

    @Override
    public void disconnect(String endpointId) throws RemoteException {
        int uid = getCallerUid();
        getEngine().disconnect(uid, endpointId);
    }

    @Override
    public void resetWifiShare() throws RemoteException {
    }

    @Override
    public void stopScan(String serviceId) throws RemoteException {
        int uid = getCallerUid();
        // The serviceId is ignored here, as is the name in stopBroadcast; the engine stops by uid alone.
        getEngine().stopScan(uid);
    }

    @Override
    public int rejectConnect(String endpointId) throws RemoteException {
        int uid = getCallerUid();
        return getEngine().rejectConnect(uid, endpointId);
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    @Override
    public void stopBroadcast(String name) throws RemoteException {
        int uid = getCallerUid();
        getEngine().stopBroadcast(uid);
    }

    /**
     * Drops the caller's client state and one ResourceManager reference, then destroys the shared
     * engine only when isIdle reports it idle, so other clients keep it alive.
     */
    public void release() {
        int uid = this.getCallerUid();
        this.engineManager.removeClient(uid);
        AppAuthManager.getInstance().removeAuthInfo(uid);
        ResourceManager.getInstance().release();
        if (this.engineManager.isIdle()) {
            this.engineManager.destroy();
        }
    }

    public void pauseClient() {
        int uid = this.getCallerUid();
        this.getEngine().pauseClient(uid);
    }

    public void resumeClient() {
        int uid = this.getCallerUid();
        this.getEngine().resumeClient(uid);
    }

    /**
     * Binder.getCallingUid is read in the constructor, which runs inside registerClient, so the
     * recipient keeps the registering caller's uid for use at death time.
     */
    public final class ClientDeathRecipient implements IBinder.DeathRecipient {
        private final IBinder binder;
        private final int callingUid;
        private final AppAuthInfo authInfo;
        private final AtomicBoolean deathPending;

        public ClientDeathRecipient(IBinder binder, AppAuthInfo authInfo) {
            this.binder = binder;
            this.callingUid = Binder.getCallingUid();
            this.authInfo = authInfo;
            // true means the death has not been handled yet; binderDied flips it to false so a
            // repeated callback returns early.
            this.deathPending = new AtomicBoolean(true);
        }

        public AppAuthInfo getAuthInfo() {
            return this.authInfo;
        }

        public int getUid() {
            return this.callingUid;
        }

        @Override
        public void binderDied() {
            synchronized(NearbyEngineService.this.clientLock) {
                if (!this.deathPending.get()) {
                    ApiLogger.info("NearbyEngineService", "Client has already handle binderDied.");
                    return;
                }

                ApiLogger.info("NearbyEngineService", "Client died: " + this.authInfo.getPackageName() + " begin");
                // Removes the record and unlinks before notifying the engine, all under
                // clientLock, so this cannot interleave with registration or unregistration of the
                // same token.
                NearbyEngineService.this.clientRecords.remove(this.binder);
                this.binder.unlinkToDeath(this, 0);
                this.deathPending.set(false);
                NearbyEngineService.this.notifyClientDied(this.callingUid);
                ApiLogger.info("NearbyEngineService", "Client died: " + this.authInfo.getPackageName() + " end");
            }
        }
    }
}
