package com.huawei.hms.nearby;

import com.huawei.nstackx.core.NstackxCoreDiscover;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The TCP server of a Wi-Fi broadcast: it listens on an ephemeral port of this machine's Wi-Fi
 * address (the one the discovery core reports to peers), and hands every accepted socket to the
 * listener until stopped. The port is what the Wi-Fi broadcast carries.
 */
public class WifiAdvertiser {
    private static final String TAG = "WifiAdvertiser";

    private final BrAdvertiseListener listener;

    private final int strategy;

    private final int type;

    volatile ServerSocket serverSocket;

    private Thread acceptThread;

    public WifiAdvertiser(BrAdvertiseListener listener, int strategy, int type) {
        this.listener = listener;
        this.strategy = strategy;
        this.type = type;
    }

    /** Returns the listening port, 0 when no socket could be opened. */
    public synchronized int start(AdvertiseServiceInfo settings, String deviceId, AdvertiseCallbackInfo callbackInfo) {
        final ServerSocket socket;
        try {
            InetAddress address = InetAddress.getByName(System.getProperty(NstackxCoreDiscover.ADDRESS_SETTING,
                InetAddress.getLoopbackAddress().getHostAddress()));
            socket = new ServerSocket(0, 50, address);
        } catch (IOException | SecurityException e) {
            Logger.error(TAG, "listen failed: " + e.getMessage());
            return 0;
        }
        serverSocket = socket;
        Thread thread = new Thread(() -> accept(socket, settings, deviceId, callbackInfo), TAG + "-" + deviceId);
        thread.setDaemon(true);
        acceptThread = thread;
        thread.start();
        return socket.getLocalPort();
    }

    private void accept(ServerSocket server, AdvertiseServiceInfo settings, String deviceId,
        AdvertiseCallbackInfo callbackInfo) {
        while (true) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                Logger.info(TAG, "stopped listening");
                return;
            }
            if (serverSocket != server) {
                // Taken while being stopped: not handed on.
                closeQuietly(socket);
                continue;
            }
            Logger.info(TAG, "[NEARBY_CONN]accepted a Wi-Fi connection");
            listener.onWifiConnected(socket, strategy, type, settings, deviceId, callbackInfo);
        }
    }

    /**
     * Closes the listening socket and waits (a bounded while) for the waiting accept to end: only
     * then is the port really closed, since the accept under way holds the socket open.
     */
    public synchronized void stop() {
        ServerSocket server = serverSocket;
        if (server == null) {
            return;
        }
        serverSocket = null;
        closeQuietly(server);
        try {
            acceptThread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            Logger.error(TAG, "close failed: " + e.getMessage());
        }
    }
}
