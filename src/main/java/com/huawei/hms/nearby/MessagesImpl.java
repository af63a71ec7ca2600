package com.huawei.hms.nearby;

import com.huawei.hms.nearby.message.Messages;

/**
 * The one instance of the old messages api.
 */
public final class MessagesImpl implements Messages {
    public static final Messages INSTANCE = new MessagesImpl();

    private MessagesImpl() {
    }
}
