package com.huawei.hms.nearby;

/**
 * Takes the frames of one Tlv type that arrive on an IoChannel (see IoChannel.registerHandler).
 * It runs on the channel's dispatch thread, one frame at a time, in the order they arrived.
 */
public interface ChannelHandler {
    void handle(Tlv tlv);
}
