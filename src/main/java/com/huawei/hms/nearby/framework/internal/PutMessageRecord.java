package com.huawei.hms.nearby.framework.internal;

/**
 * The SDK's record of a put message: 1 sent, 2 put (with the id and token the service gave it).
 */
public class PutMessageRecord {
    private String messageId;

    private String token;

    private int status = 1;

    public PutMessageRecord setMessageId(String messageId) {
        this.messageId = messageId;
        return this;
    }

    public PutMessageRecord setToken(String token) {
        this.token = token;
        return this;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
