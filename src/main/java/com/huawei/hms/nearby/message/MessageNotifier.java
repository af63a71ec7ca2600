package com.huawei.hms.nearby.message;

import com.huawei.hms.nearby.framework.internal.FrameworkManager;

import java.util.List;

/**
 * Hands a found app message to the get's handler on the main thread when its type is one the
 * picker takes (a null list takes every type).
 */
public class MessageNotifier {
    private final MessageHandler handler;

    public MessageNotifier(MessageHandler handler) {
        this.handler = handler;
    }

    public void notifyMessage(GetMessageResponse response, List<String> msgTypes) {
        Message message = response.getMessage();
        if (message != null && (msgTypes == null || msgTypes.contains(message.getType()))) {
            FrameworkManager.getInstance().post(() -> handler.onFound(message));
        }
    }
}
