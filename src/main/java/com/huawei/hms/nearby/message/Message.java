package com.huawei.hms.nearby.message;

/**
 * A message put to or found from nearby devices: its content and the type a picker selects by.
 */
public class Message {
    private byte[] content;

    private String type;

    public Message(byte[] content, String type) {
        this.content = content;
        this.type = type;
    }

    public byte[] getContent() {
        return content;
    }

    public String getType() {
        return type;
    }
}
