package com.huawei.hms.nearby;

import com.huawei.hms.nearby.transfer.Data;
import com.huawei.hms.nearby.transfer.TransferCallback;

/**
 * Whom the transfers over one connection report to: the client (uid) that owns the connection,
 * the endpoint at its other end, the TransferCallback the client accepted it with and the kind of
 * link. With a ConnectionSession these are read from it when needed, since the callback comes
 * only with acceptConnect. PacketTransport is the name the bytes tasks give it.
 */
public class TransferOptions {
    private final ConnectionSession session;

    private final int uid;

    private final String endpointId;

    private final TransferCallback callback;

    private final String linkType;

    public TransferOptions(ConnectionSession session) {
        this(session, session.uid, null, null, session.getPipeline().getMediumType() == 4 ? "WIFI" : "BR");
    }

    public TransferOptions(int uid, String endpointId, TransferCallback callback, String linkType) {
        this(null, uid, endpointId, callback, linkType);
    }

    private TransferOptions(ConnectionSession session, int uid, String endpointId, TransferCallback callback,
        String linkType) {
        this.session = session;
        this.uid = uid;
        this.endpointId = endpointId;
        this.callback = callback;
        this.linkType = linkType;
    }

    public int getUid() {
        return uid;
    }

    public String getEndpointId() {
        return session != null ? session.getRemoteEndpointId() : endpointId;
    }

    public TransferCallback getCallback() {
        return session != null ? session.transferCallback : callback;
    }

    public String getLinkType() {
        return linkType;
    }

    /**
     * Hands the client data the endpoint sent.
     */
    void onReceived(Data data) {
        TransferCallback transferCallback = getCallback();
        if (transferCallback != null) {
            transferCallback.onReceived(getEndpointId(), data);
        }
    }

    /**
     * Tells the client where a transfer with the endpoint stands.
     */
    void onTransferUpdate(TransferProgress progress) {
        TransferCallback transferCallback = getCallback();
        if (transferCallback != null) {
            transferCallback.onTransferUpdate(getEndpointId(), progress.getDataId(), progress.getStatus(),
                progress.getTotalBytes(), progress.getBytesTransferred());
        }
    }
}
