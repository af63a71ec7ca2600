package com.huawei.hms.nearby.message;

/**
 * A put: the message and the seconds it stays out.
 */
public class PutMessageRequest extends BaseRequest {
    private Message message;

    private long timeoutSeconds;

    public PutMessageRequest(Message message, PutOption option) {
        this.message = message;
        this.timeoutSeconds = option.getTimeoutSeconds();
    }

    public Message getMessage() {
        return message;
    }

    public long getTimeoutSeconds() {
        return timeoutSeconds;
    }
}
