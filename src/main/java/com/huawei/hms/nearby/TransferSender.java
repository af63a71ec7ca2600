package com.huawei.hms.nearby;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stream task's PacketHandler. A stream reports progress often, so a progress report of a
 * priority below PRIORITY_URGENT is dropped when the last one went less than the given interval
 * ago; urgent and final reports always go, and the final one closes the handler. cancel(priority)
 * stops the reports of that priority.
 */
public class TransferSender extends PacketHandler {
    static final int PRIORITY_URGENT = 3;

    private static final int TYPE_STREAM = 3;

    private final Set<Integer> cancelledPriorities = ConcurrentHashMap.newKeySet();

    private long lastProgressNanos;

    public TransferSender(TransferOptions options) {
        super(options);
    }

    public void send(TransferProgress message, int interval, int priority) {
        if (cancelledPriorities.contains(priority)) {
            return;
        }
        if (!message.isFinal() && priority < PRIORITY_URGENT) {
            synchronized (this) {
                long now = System.nanoTime();
                if (lastProgressNanos != 0 && now - lastProgressNanos < interval * 1000000L) {
                    return;
                }
                lastProgressNanos = now;
            }
        }
        send(message, KIND_UPDATE, TYPE_STREAM);
        if (message.isFinal()) {
            setStatus(TYPE_STREAM);
        }
    }

    public void cancel(int priority) {
        cancelledPriorities.add(priority);
    }
}
