package com.huawei.hms.nearby;

import android.os.Handler;
import android.os.Message;

/**
 * Runs on the looper prepared by MessageLooperThread. what 1 carries a discovery event and what 2
 * a data event. Other values are logged and dropped.
 */
class NearbyMessageHandler extends Handler {

    final MessageLooperThread looperThread;

    NearbyMessageHandler(MessageLooperThread messageLooperThread) {
        this.looperThread = messageLooperThread;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                looperThread.owner.onDiscoveryEvent(message);
                break;
            case 2:
                looperThread.owner.onDataEvent(message);
                break;
            default:
                Logger.error("NearbyMessageHandler", "message type : " + message.what + message.arg1);
                break;
        }
    }
}
