/*
 * Timer task that connects a WifiConnectionPipeline's socket to its stored address and port,
 * retrying up to WifiConfig.getRetryNum() times. After each failed attempt with an IOException,
 * the socket is closed and a fresh bound socket is put into the pipeline before the next try.
 * Argument or blocking-mode errors stop at once. Success calls the listener's onSocketReady and
 * marks the pipeline connected; running out of attempts or stopping early calls onFinished(-1).
 */
package com.huawei.hms.nearby;

import com.huawei.nstackx.core.util.NstackxUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.IllegalBlockingModeException;
import java.util.TimerTask;

class WifiConnectTask extends TimerTask {
    final WifiConnectionPipeline owner;

    WifiConnectTask(WifiConnectionPipeline owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // With no socket the task returns without notifying the listener.
        if (owner.socket == null) {
            return;
        }
        // connect retry
        int remainingAttempts = WifiConfig.getRetryNum();
        while (remainingAttempts > 0) {
            try {
                Logger.debug("WifiConnectionPipeline", "[NEARBY_CONN]WIFI Connect Req");
                // 8 << 20 asks for 8 MiB (8388608 bytes) in each direction, and the log shows what
                // the platform granted.
                owner.socket.setReceiveBufferSize(8 << 20);
                owner.socket.setSendBufferSize(8 << 20);
                Logger.debug("WifiConnectionPipeline",
                    "Socket receive buffer size " + owner.socket.getReceiveBufferSize() +
                        ", send buffer size " + owner.socket.getSendBufferSize());
                InetSocketAddress address = new InetSocketAddress(owner.address, owner.port);
                // Waits at most WifiConfig.getConnectTimeout() milliseconds.
                owner.socket.connect(address, WifiConfig.getConnectTimeout());
                if (owner.listener != null) {
                    owner.listener.onSocketReady();
                }
                // onSocketReady runs before connected is set.
                owner.connected = true;
                return;
            } catch (IOException e) {
                Logger.error("WifiConnectionPipeline", "Wifi Socket connect() failed, IOException, retryNum is " + remainingAttempts);
                if (e instanceof SocketTimeoutException) {
                    Logger.error("WifiConnectionPipeline", "Wifi Socket connect() failed, SocketTimeoutException.");
                }
                remainingAttempts--;
                // The failed socket is closed and replaced; after the last attempt the replacement
                // is still left in owner.socket.
                owner.close();
                owner.socket = new Socket();
                try {
                    // bind(null) picks an ephemeral port and a local address; a bind failure is
                    // logged and the next attempt still runs.
                    owner.socket.bind(null);
                } catch (IOException bindException) {
                    // Note: catch the exception and continue the connection
                    Logger.error("WifiConnectionPipeline", "Bind exception. May failed to bind to network interface");
                }
                NstackxUtil.a(owner.socket, owner.address);
            } catch (IllegalArgumentException e) {
                // Argument errors, such as a port outside 0 to 65535 in InetSocketAddress, end the
                // loop without retrying.
                Logger.error("WifiConnectionPipeline", "Wifi Socket connect() failed, IllegalArgumentException.");
                owner.close();
                break;
            } catch (IllegalBlockingModeException e) {
                Logger.error("WifiConnectionPipeline", "Wifi Socket connect() failed, IllegalBlockingModeException.");
                owner.close();
                break;
            }
        }
        if (owner.listener != null) {
            owner.listener.onFinished(-1);
        }
    }
}
