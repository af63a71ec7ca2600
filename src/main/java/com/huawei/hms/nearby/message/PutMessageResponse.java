package com.huawei.hms.nearby.message;

/**
 * The answer to a put: the id and token the service gave the message.
 */
public class PutMessageResponse {
    private String messageId;

    private String token;

    public String getMessageId() {
        return messageId;
    }

    public String getToken() {
        return token;
    }
}
