/*
 * Makes the thread that runs it into a looper thread and installs a NearbyMessageHandler there as
 * the owner's handler.
 */
package com.huawei.hms.nearby;

import android.os.Looper;

class MessageLooperThread implements Runnable {

    final NstackxEventDispatcher owner;

    MessageLooperThread(NstackxEventDispatcher messageHandler) {
        this.owner = messageHandler;
    }

    @Override
    public void run() {
        Logger.info("NearbyMessageHandler", "handle message task.");
        // prepare must come before the handler is created, because a Handler built on a thread
        // with no Looper throws. loop then blocks this thread to dispatch messages.
        Looper.prepare();
        owner.handler = new NearbyMessageHandler(this);
        Looper.loop();
    }
}
