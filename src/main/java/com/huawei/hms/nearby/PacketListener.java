package com.huawei.hms.nearby;

/**
 * Hears the outcome of one frame sent on a channel: the channel calls onResult(tlv, status) with 1
 * once the peer has handled the frame, 2 when it could not be sent. The listeners of the transfer
 * tasks each override the one name they were written under (onSend, onSend2, onSendResult,
 * onPacket); onResult hands the outcome to all four, and the ones not overridden do nothing.
 */
public class PacketListener {
    public void onResult(Tlv tlv, int status) {
        onSend(tlv, status);
        onSend2(tlv, status);
        onSendResult(tlv, status);
        onPacket(tlv, status);
    }

    public void onSend(Tlv tlv, int status) {
    }

    public void onSend2(Tlv tlv, int status) {
    }

    public void onSendResult(Tlv tlv, int status) {
    }

    public void onPacket(Tlv tlv, int status) {
    }
}
