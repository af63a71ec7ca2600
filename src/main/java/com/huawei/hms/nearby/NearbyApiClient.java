package com.huawei.hms.nearby;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import com.huawei.hms.nearby.common.service.EngineServiceStub;
import com.huawei.hms.nearby.framework.internal.FrameworkChecker;

import java.util.concurrent.TimeUnit;

/**
 * Binds to the system's nearby service (NearbyServiceConnection) and holds the service while the
 * binding lasts. A bind that has not connected after BIND_TIMEOUT_MS is undone by
 * BindTimeoutTask, and the next call binds again. The timeout runs on a thread of its own, so it
 * fires even while the main thread, which hears the connection, is busy.
 */
class NearbyApiClient {
    static final long BIND_TIMEOUT_MS = 5000L;

    private static final String TAG = "NearbyApiClient";

    private static HandlerThread timeoutThread;

    /** Told when the service connects and when it goes away. */
    interface ConnectionListener {
        void onConnected(EngineServiceStub service);

        void onDisconnected();
    }

    final Context context;

    final Handler handler;

    final Object lock = new Object();

    final BindTimeoutTask bindTimeoutTask = new BindTimeoutTask(this);

    final NearbyServiceConnection serviceConnection = new NearbyServiceConnection(this);

    final IBinder.DeathRecipient deathRecipient = this::onBinderDied;

    final ConnectionListener listener;

    volatile EngineServiceStub service;

    /** A bind was made and not undone; guarded by lock. */
    private boolean bound;

    NearbyApiClient(Context context, ConnectionListener listener) {
        this.context = context;
        this.listener = listener;
        this.handler = new Handler(timeoutLooper());
    }

    private static synchronized Looper timeoutLooper() {
        if (timeoutThread == null || !timeoutThread.isAlive()) {
            timeoutThread = new HandlerThread("NearbyBindTimeout");
            timeoutThread.start();
        }
        return timeoutThread.getLooper();
    }

    /**
     * Binds unless a bind is held already; false when the system has no nearby service or
     * refuses the bind.
     */
    boolean connect() {
        synchronized (lock) {
            if (bound) {
                return true;
            }
            Intent intent = FrameworkChecker.getServiceIntent(context);
            if (intent == null) {
                ApiLogger.warn(TAG, "no nearby service to bind");
                return false;
            }
            try {
                bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                ApiLogger.error(TAG, "bindService refused: " + e.getMessage());
            }
            if (bound) {
                handler.postDelayed(bindTimeoutTask, BIND_TIMEOUT_MS);
            }
            return bound;
        }
    }

    /**
     * The service, binding first if needed. Off the main thread this waits for the connection
     * up to BIND_TIMEOUT_MS; on it (where the connection is heard) it cannot wait. Null if the
     * service is not connected.
     */
    EngineServiceStub awaitService() {
        synchronized (lock) {
            if (service != null || !connect() || Looper.myLooper() == Looper.getMainLooper()) {
                return service;
            }
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(BIND_TIMEOUT_MS);
            long left;
            while (service == null && bound && (left = deadline - System.nanoTime()) > 0) {
                try {
                    TimeUnit.NANOSECONDS.timedWait(lock, left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return service;
        }
    }

    /** Called under lock once a connected binder was taken; wakes the callers waiting for it. */
    void onServiceBound() {
        if (service == null) {
            ApiLogger.warn(TAG, "connected binder is not the nearby service");
            resetConnection();
        }
        lock.notifyAll();
    }

    /** Forgets the bind, so the next call binds again; wakes the callers waiting for it. */
    void resetConnection() {
        synchronized (lock) {
            bound = false;
            lock.notifyAll();
        }
    }

    private void onBinderDied() {
        ApiLogger.warn(TAG, "nearby service died");
        synchronized (lock) {
            service = null;
            resetConnection();
        }
        listener.onDisconnected();
    }
}
