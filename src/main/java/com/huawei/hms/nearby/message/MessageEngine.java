package com.huawei.hms.nearby.message;

import android.app.PendingIntent;

import com.huawei.hmf.tasks.Task;

/**
 * Puts messages to nearby devices and gets theirs. Each task completes when the service has
 * answered the call.
 */
public interface MessageEngine {
    Task<Void> put(Message message, PutOption option);

    Task<Void> get(MessageHandler handler, MessagePicker picker);

    Task<Void> get(PendingIntent pendingIntent);

    Task<Void> unget(MessageHandler handler);

    Task<Void> trigger();

    Task<Void> cancel();
}
