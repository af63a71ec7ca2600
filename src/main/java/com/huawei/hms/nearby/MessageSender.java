package com.huawei.hms.nearby;

/**
 * Sends transfer frames to the peer; the listener hears each frame's outcome (see PacketListener).
 * TlvChannel is the one implementation.
 */
public interface MessageSender {
    boolean send(Tlv tlv, PacketListener listener);
}
