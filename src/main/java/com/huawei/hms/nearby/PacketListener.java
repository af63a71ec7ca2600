package com.huawei.hms.nearby;

/**
 * Hears the outcome of one frame sent on a channel: the channel calls onResult(tlv, status) with 1
 * once the peer has handled the frame, 2 when it could not be sent.
 */
public class PacketListener {
    public void onResult(Tlv tlv, int status) {
    }
}
