package com.huawei.hms.nearby.message;

/**
 * The options a message engine is built with; the builder's defaults are the only ones.
 */
public class MessageOption {
    private MessageOption() {
    }

    public static class Builder {
        public MessageOption build() {
            return new MessageOption();
        }
    }
}
