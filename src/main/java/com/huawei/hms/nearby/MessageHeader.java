/*
 * Mutable holder for one message's header: type and subtype bytes, sender id and name, receiver id
 * and a MessagePayload. The no-argument constructor gives zero bytes and null references, to be
 * filled in through setters. receiverId has no setter, so it can only be given through the full
 * constructor.
 */
package com.huawei.hms.nearby;

public class MessageHeader {

    /**
     * 消息类型
     */
    private byte type;

    /**
     * 消息子类型
     */
    private byte subType;

    /**
     * 发送端ID
     */
    private String senderId;

    /**
     * 发送端Name
     */
    private String senderName;

    /**
     * 接收端ID
     */
    private String receiverId;

    /**
     * 消息负载 {@link MessagePayload}
     */
    private MessagePayload payload;

    public MessageHeader() {
        this((byte) 0, (byte) 0, null, null, null, null);
    }

    /**
     * Stores each argument as given, with no validation; null strings and a null payload are
     * accepted.
     */
    public MessageHeader(byte type, byte subType, String senderId, String senderName, String receiverId, MessagePayload payload) {
        this.type = type;
        this.subType = subType;
        this.senderId = senderId;
        this.senderName = senderName;
        this.receiverId = receiverId;
        this.payload = payload;
    }

    public byte getSubType() {
        return subType;
    }

    public void setSubType(byte subType) {
        this.subType = subType;
    }

    public void setPayload(MessagePayload payload) {
        this.payload = payload;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public MessagePayload getPayload() {
        return payload;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public String getSenderId() {
        return senderId;
    }

    public byte getType() {
        return type;
    }
}
