package com.huawei.hms.nearby;

import android.bluetooth.BluetoothAdapter;

import java.io.IOException;
import java.util.TimerTask;

/**
 * Connects a BrConnectionPipeline's RFCOMM socket; the pipeline's callback hears onSocketReady, or
 * onFinished(-1) when the connect fails.
 */
class BrConnectTask extends TimerTask {
    final BrConnectionPipeline owner;

    BrConnectTask(BrConnectionPipeline owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.socket == null) {
            // The socket could not be made (no such device): the connect fails at once.
            if (owner.listener != null) {
                owner.listener.onFinished(-1);
            }
            return;
        }
        try {
            Logger.debug("BrConnectionPipeline", "[NEARBY_CONN]BR Connect Req");
            // An ongoing inquiry slows a connect down, so it is stopped first.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                adapter.cancelDiscovery();
            }
            owner.socket.connect();
            if (owner.listener != null) {
                owner.listener.onSocketReady();
            }
            owner.connected = true;
        } catch (IOException e) {
            Logger.error("BrConnectionPipeline", "BR Socket connect() failed, IOException.");
            owner.close();
            if (owner.listener != null) {
                owner.listener.onFinished(-1);
            }
        }
    }
}
