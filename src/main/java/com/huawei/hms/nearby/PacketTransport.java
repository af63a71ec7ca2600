/*
 * Adds no behaviour: each constructor passes its arguments unchanged to the matching
 * TransferOptions constructor.
 */
package com.huawei.hms.nearby;

import com.huawei.hms.nearby.transfer.TransferCallback;

/**
 * The name the bytes tasks give TransferOptions.
 */
public class PacketTransport extends TransferOptions {
    public PacketTransport(ConnectionSession session) {
        super(session);
    }

    public PacketTransport(int uid, String endpointId, TransferCallback callback, String linkType) {
        super(uid, endpointId, callback, linkType);
    }
}
