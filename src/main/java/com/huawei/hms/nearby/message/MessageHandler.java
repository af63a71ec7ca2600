package com.huawei.hms.nearby.message;

/**
 * The app's receiver of the messages a get finds; called on the main thread.
 */
public interface MessageHandler {
    void onFound(Message message);
}
