package com.huawei.hms.nearby.message;

/**
 * One answer of a live get: the kind of what was found (1 app message, 2 beacon, 4 iBeacon,
 * 5 Eddystone) and the message.
 */
public class GetMessageResponse {
    private int oprMsgType;

    private Message message;

    public int getOprMsgType() {
        return oprMsgType;
    }

    public Message getMessage() {
        return message;
    }
}
