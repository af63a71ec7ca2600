package com.huawei.hms.nearby;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The RFCOMM server of a broadcast. It listens under the service id, with the UUID that
 * BrConnectionPipeline derives from the same name ("HMS" + name), and hands every accepted socket
 * to the listener until stopped. stop() ends the listening, and the server may start again;
 * release() also ends the accept thread for good.
 */
public class BrConnectionServer {
    private static final String TAG = "BrConnectionServer";

    private final BrAdvertiseListener listener;

    private final int strategy;

    private final int type;

    /** One accept thread, which ends when idle a while after a stop. */
    private final ThreadPoolExecutor acceptor =
        new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new NamedThreadFactory(TAG));

    BluetoothServerSocket serverSocket;

    private Future<?> acceptTask;

    public BrConnectionServer(BrAdvertiseListener listener, int strategy, int type) {
        this.listener = listener;
        this.strategy = strategy;
        this.type = type;
        acceptor.allowCoreThreadTimeOut(true);
    }

    /**
     * Returns 0 when listening, -1 without an adapter or after release, -2 when the adapter
     * refuses the listen.
     */
    public synchronized int start(AdvertiseServiceInfo settings, String deviceId, AdvertiseCallbackInfo callbackInfo) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || acceptor.isShutdown()) {
            return -1;
        }
        String name = settings.getServiceId();
        UUID uuid = UUID.nameUUIDFromBytes(("HMS" + name).getBytes(StandardCharsets.UTF_8));
        final BluetoothServerSocket socket;
        try {
            socket = adapter.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
        } catch (IOException e) {
            Logger.error(TAG, "listen failed: " + e.getMessage());
            return -2;
        }
        serverSocket = socket;
        acceptTask = acceptor.submit(() -> accept(socket, settings, deviceId, callbackInfo));
        Logger.info(TAG, "listening for " + deviceId);
        return 0;
    }

    private void accept(BluetoothServerSocket server, AdvertiseServiceInfo settings, String deviceId,
        AdvertiseCallbackInfo callbackInfo) {
        while (true) {
            BluetoothSocket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                Logger.info(TAG, "stopped listening");
                return;
            }
            Logger.info(TAG, "[NEARBY_CONN]accepted a BR connection");
            listener.onBrConnected(socket, strategy, type, settings, deviceId, callbackInfo);
        }
    }

    public synchronized void stop() {
        if (serverSocket == null) {
            return;
        }
        try {
            serverSocket.close();
        } catch (IOException e) {
            Logger.error(TAG, "close failed: " + e.getMessage());
        }
        serverSocket = null;
        // An accept still waiting after the close is interrupted.
        acceptTask.cancel(true);
    }

    public synchronized void release() {
        stop();
        acceptor.shutdownNow();
    }
}
