/*
 * Bluetooth classic RFCOMM pipeline with two modes: a client that opens an insecure socket to a
 * remote device, or a wrapper around a socket that already exists. Client pipelines start
 * unconnected, and setCallback stores the PipelineCallback and schedules a BrConnectTask on
 * TaskExecutor, built with this pipeline. Wrapped sockets are marked connected at once, so no task
 * is scheduled for them. The socket, listener and connected fields are package-visible. Streams
 * come straight from the socket, and close shuts the socket and then its streams.
 */
package com.huawei.hms.nearby;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.huawei.hms.nearby.discovery.ConnectCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 蓝牙经典协议通道
 */
public class BrConnectionPipeline implements ConnectionPipeline {
    private static final String TAG = "BrConnectionPipeline";

    /**
     * Null when the remote device is not found or socket creation failed; getBufferSize then
     * reports 0 and close does nothing.
     */
    BluetoothSocket socket;

    PipelineCallback listener = null;

    /**
     * True from construction only for the wrapping constructor; it decides whether setCallback
     * schedules a connect task.
     */
    boolean connected = false;

    private ConnectCallback connectCallback;

    private TimerTask connectTask;

    /**
     * 创建一个到远程蓝牙服务端的连接
     *
     * @param address 远端蓝牙设备地址
     * @param name 蓝牙服务名
     */
    public BrConnectionPipeline(String address, String name, ConnectCallback connectCallback) {
        this(address, name, null, connectCallback);
    }

    /**
     * 通过已有的socket创建pipeline
     *
     * @param socket 已有socket
     */
    public BrConnectionPipeline(BluetoothSocket socket) {
        this(null, null, socket, null);
    }

    private BrConnectionPipeline(String address, String name, BluetoothSocket socket,
                                 ConnectCallback connectCallback) {
        // A supplied socket is taken as already connected, so address, name and callback are
        // ignored and connectCallback stays null.
        if (socket != null) {
            this.socket = socket;
            connected = true;
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            Logger.error(TAG, "device not found, unable to connect ");
            return;
        }
        try {
            // The service UUID is name-based over the UTF-8 bytes of "HMS" plus the name, so the
            // same name always yields the same UUID; for example name "abc" hashes the bytes of
            // "HMSabc".
            UUID uuid = UUID.nameUUIDFromBytes(("HMS" + name).getBytes(StandardCharsets.UTF_8));
            this.socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            // On failure socket stays null, but connectCallback is still stored below.
            Logger.error(TAG, "Create bluetooth socket failed");
        }
        this.connectCallback = connectCallback;
    }

    @Override
    public byte getMediumType() {
        return 2;
    }

    @Override
    public int getBufferSize() {
        if (socket == null) {
            return 0;
        }
        // 8 KiB, that is 8192 bytes, once a socket exists.
        return 8 * 1024;
    }

    @Override
    public void setCallback(PipelineCallback listener) {
        this.listener = listener;
        // Wrapped sockets are already connected, so only client pipelines schedule a connect task.
        if (connected) {
            return;
        }
        connectTask = new BrConnectTask(this);
        TaskExecutor.getInstance().schedule(connectTask);
    }

    @Override
    public void onConnected() {
        // Requires setCallback to have been called first, because listener is null until then.
        listener.onConnected();
    }

    @Override
    public boolean isSecure() {
        return false;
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
            Logger.info(TAG, "start close socket");
            socket.close();
            InputStream inputStream = getInputStream();
            if (inputStream != null) {
                inputStream.close();
            }
            OutputStream outputStream = getOutputStream();
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException e) {
            Logger.error(TAG, "disconnect socket to service error.");
        }
    }
}
