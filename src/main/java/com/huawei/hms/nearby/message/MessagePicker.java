package com.huawei.hms.nearby.message;

import java.util.Arrays;
import java.util.List;

/**
 * What a get takes: the kinds of message (the answer's oprMsgType) and, of app messages, the
 * types. No kinds means app messages only; a null type list means every type.
 */
public class MessagePicker {
    public static final int APP_MESSAGE = 1;

    public static final int BEACON = 2;

    public static final int IBEACON = 4;

    public static final int EDDYSTONE = 5;

    private List<String> msgType;

    private List<Integer> kinds;

    public MessagePicker(List<String> msgType, Integer... kinds) {
        this.msgType = msgType;
        this.kinds = kinds.length == 0 ? Arrays.asList(APP_MESSAGE) : Arrays.asList(kinds);
    }

    public List<String> getMsgType() {
        return msgType;
    }

    public boolean isNeed(int kind) {
        return kinds.contains(kind);
    }
}
