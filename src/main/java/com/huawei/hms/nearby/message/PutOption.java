package com.huawei.hms.nearby.message;

/**
 * How long a put message stays out, and who is told when that time is up.
 */
public class PutOption {
    private final long timeoutSeconds;

    private final Callback callback;

    public PutOption(long timeoutSeconds, Callback callback) {
        this.timeoutSeconds = timeoutSeconds;
        this.callback = callback;
    }

    public long getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public Callback getCallback() {
        return callback;
    }

    /** Told once, on the main thread, when a put message's time is up. */
    public interface Callback {
        void onTimeout();
    }
}
