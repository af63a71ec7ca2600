package com.huawei.hms.nearby;

import com.huawei.nstackx.core.util.NstackxUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.TimerTask;

/**
 * WIFI通道
 */
public class WifiConnectionPipeline implements ConnectionPipeline {
    private static final String TAG = "WifiConnectionPipeline";

    /**
     * Package-visible, and WifiConnectTask replaces it with a fresh socket after each failed
     * connect attempt.
     */
    Socket socket;

    PipelineCallback listener = null;

    /**
     * Set at construction for wrapped sockets and by WifiConnectTask after a successful connect;
     * once it is true, setCallback schedules no task.
     */
    boolean connected = false;

    String address;

    /**
     * 0 for wrapped sockets, which are never connected here.
     */
    int port;

    private TimerTask connectTask;

    /**
     * Only reported through isSecure; nothing in this class encrypts the streams.
     */
    private boolean secure = false;

    /**
     * 创建一个到远程WIFI服务端的连接
     *
     * @param address 远端ip地址
     * @param port 远端端口
     * @param secure 是否安全传输
     */
    public WifiConnectionPipeline(String address, int port, boolean secure) {
        // Binding before connect fixes a local address and an ephemeral port; a failed bind is
        // logged and the connect task can still run later.
        this(address, port, new Socket(), secure);
        try {
            socket.bind(null);
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            Logger.error(TAG, "Bind exception. May failed to bind to network interface");
        }
        NstackxUtil.a(socket, this.address);
    }

    /**
     * 通过已有的socket创建pipeline
     *
     * @param socket 已有socket
     * @param secure 是否安全传输
     */
    public WifiConnectionPipeline(Socket socket, boolean secure) {
        this(null, 0, socket, secure);
        // Filled in only after the private constructor, from the socket's remote end; it is null
        // when that end is not IPv4.
        this.address = getRemoteAddress();
        this.connected = true;
        NstackxUtil.a(socket, this.address);
    }

    private WifiConnectionPipeline(String address, int port, Socket socket, boolean secure) {
        this.address = address;
        this.port = port;
        this.socket = socket;
        this.secure = secure;
    }

    @Override
    public int getBufferSize() {
        if (this.socket == null) {
            return 0;
        }
        // 60 KiB, that is 61440 bytes, once a socket exists.
        return 60 * 1024;
    }

    @Override
    public void setCallback(PipelineCallback listener) {
        Logger.info(TAG, "connect callback");
        this.listener = listener;
        // A wrapped socket is already connected, so only address-based pipelines schedule a
        // WifiConnectTask.
        if (connected) {
            return;
        }
        connectTask = new WifiConnectTask(this);
        TaskExecutor.getInstance().schedule(connectTask);
    }

    @Override
    public byte getMediumType() {
        return 4;
    }

    @Override
    public boolean isSecure() {
        return secure;
    }

    @Override
    public OutputStream getOutputStream() {
        try {
            return this.socket.getOutputStream();
        } catch (IOException e) {
            Logger.info(TAG, "Unable to get output stream");
            return null;
        }
    }

    @Override
    public InputStream getInputStream() {
        try {
            return this.socket.getInputStream();
        } catch (IOException e) {
            Logger.info(TAG, "Unable to get input stream");
            return null;
        }
    }

    @Override
    public void close() {
        if (socket == null) {
            return;
        }
        try {
            // Only the socket is closed; closing a Socket also closes its streams.
            socket.close();
        } catch (IOException e) {
            Logger.error(TAG, "disconnect socket to service error.");
        }
    }

    public String getLocalAddress() {
        return getAddress(true);
    }

    public String getRemoteAddress() {
        return getAddress(false);
    }

    private String getAddress(boolean isLocalAddress) {
        SocketAddress socketAddress;
        if (isLocalAddress) {
            socketAddress = socket.getLocalSocketAddress();
        } else {
            socketAddress = socket.getRemoteSocketAddress();
        }
        // An unconnected or unbound socket gives a null address, and any non-Inet address type
        // also returns null.
        if (socketAddress != null && socketAddress instanceof InetSocketAddress) {
            InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;

            InetAddress inetAddress = inetSocketAddress.getAddress();
            // IPv6 addresses give null, so callers only ever get an IPv4 string or null.
            if (!(inetAddress instanceof Inet4Address)) {
                return null;
            }
            String[] strings = inetAddress.toString().split("/");
            // toString()形如"主机名/ip"，取斜杠后的ip部分
            return strings.length > 1 ? strings[1] : null;
        }
        return null;
    }

    @Override
    public void onConnected() {
        // Requires setCallback first, since listener is null until then.
        listener.onConnected();
    }
}
