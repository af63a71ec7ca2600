/*
 * Android ServiceConnection for a NearbyApiClient, which it updates through package-visible
 * fields. Each callback first cancels the pending bind timeout task on the client's handler. It
 * then changes service and connection state under the client's lock, and notifies the client's
 * listener after leaving the lock. A connection counts as made only when the binder accepts the
 * death recipient.
 */
package com.huawei.hms.nearby;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.hms.nearby.common.aidl.ServiceStub;

class NearbyServiceConnection implements ServiceConnection {
    final NearbyApiClient owner;

    NearbyServiceConnection(NearbyApiClient owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder boundService) {
        ApiLogger.info("NearbyServiceConnection", "Service connected.");
        // Removing the timeout first keeps a pending BindTimeoutTask from unbinding a connection
        // that has just arrived.
        owner.handler.removeCallbacks(owner.bindTimeoutTask);
        synchronized (owner.lock) {
            if (boundService != null) {
                try {
                    // linkToDeath throws RemoteException when the remote process is already dead,
                    // so the service is then cleared and the connection reset.
                    boundService.linkToDeath(owner.deathRecipient, 0);
                    owner.service = ServiceStub.asInterface(boundService);
                    owner.onServiceBound();
                } catch (RemoteException e) {
                    owner.service = null;
                    owner.resetConnection();
                    ApiLogger.warn("NearbyServiceConnection", "register linkToDeath function fail.");
                }
            } else {
                owner.resetConnection();
                ApiLogger.info("NearbyServiceConnection", "Service connected, but get null binder: " + name);
            }
        }
        // Checked after the lock is released, so onConnected runs only after a successful bind and
        // without holding the lock.
        if (owner.service != null) {
            owner.listener.onConnected(owner.service);
        }
    }


    @Override
    public void onServiceDisconnected(ComponentName name) {
        ApiLogger.info("NearbyServiceConnection", "service disconnected: " + name);
        owner.handler.removeCallbacks(owner.bindTimeoutTask);
        synchronized (owner.lock) {
            owner.service = null;
            owner.resetConnection();
        }
        owner.listener.onDisconnected();
    }

    @Override
    public void onBindingDied(ComponentName name) {
        ApiLogger.error("NearbyServiceConnection", "service on binding died: " + name);
        owner.handler.removeCallbacks(owner.bindTimeoutTask);
        synchronized (owner.lock) {
            owner.service = null;
            owner.resetConnection();
        }
        owner.listener.onDisconnected();
    }
}
