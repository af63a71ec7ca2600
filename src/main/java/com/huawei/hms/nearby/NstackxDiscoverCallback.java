/*
 * Receives "endpoint found" byte payloads from the Wi-Fi discovery core and re-posts each one as a
 * Message (what 1, arg1 1) to the shared NstackxEventDispatcher handler, so the payload is handled
 * on that handler's thread rather than the callback's.
 */
package com.huawei.hms.nearby;

import android.os.Message;

public class NstackxDiscoverCallback implements com.huawei.nstackx.core.a {
    private static volatile NstackxDiscoverCallback instance = null;

    private static NstackxEventDispatcher eventHandler = NstackxEventDispatcher.getInstance();

    private NstackxDiscoverCallback() {
    }

    private static Message createMessage(int code, int connectType) {
        Message message = new Message();
        message.what = code;
        message.arg1 = connectType;
        return message;
    }

    public static NstackxDiscoverCallback getInstance() {
        if (instance == null) {
            synchronized(NstackxDiscoverCallback.class) {
                if (instance == null) {
                    instance = new NstackxDiscoverCallback();
                }
            }
        }

        return instance;
    }

    @Override
    public void a(byte[] value, int length) {
        Logger.debug("NstackxCoreDiscoverCallbackImp", "Wifi Endpoint Found value");
        // A length that disagrees with the array is only logged; the whole array is still
        // forwarded unchanged.
        if (length != value.length) {
            Logger.debug("NstackxCoreDiscoverCallbackImp", "length error: len: " + length + " data.length: " + value.length);
        }

        Message msg = createMessage(1, 1);
        msg.obj = value;
        eventHandler.getHandler().sendMessage(msg);
    }
}
