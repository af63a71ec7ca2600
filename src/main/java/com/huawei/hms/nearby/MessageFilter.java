package com.huawei.hms.nearby;

/**
 * Keeps the channel's own acknowledgements away from the handlers: an acknowledgement goes to
 * the channel's AckSender, which completes the send it answers, and is dropped.
 */
final class MessageFilter {
    private MessageFilter() {
    }

    /**
     * The frame for its handler, or null when the channel consumed it.
     */
    static Tlv filter(Tlv tlv, IoChannel.AckSender ackSender) {
        if (tlv.isAckMessage()) {
            ackSender.onAck(tlv.getSequenceNumber());
            return null;
        }
        return tlv;
    }
}
