package com.huawei.hms.nearby;

import com.huawei.hms.nearby.transfer.Data;

/**
 * Tells the client of a connection (TransferOptions) about one transfer: the data received and
 * where the transfer stands. The side that sent the data closes it when the transfer is over
 * (setStatus); it then reports the transfer's size, link and outcome to analytics, and tells the
 * client nothing more. FileStateNotifier and TransferSender are the names the file and stream
 * tasks give it.
 */
public class PacketHandler {
    /**
     * The kind of report the tasks send: where a transfer stands.
     */
    static final byte KIND_UPDATE = 2;

    private final TransferOptions transport;

    private volatile boolean closed;

    private TransferProgress lastReport;

    public PacketHandler(TransferOptions transport) {
        this.transport = transport;
    }

    /**
     * Hands the client the data received.
     */
    public void receive(FileDataMessage message) {
        Data data;
        if (message.getFileData() != null) {
            data = Data.fromFile(message.getFileData().getFile(), message.getMessageId());
        } else {
            data = Data.fromBytes(message.getPayload(), message.getMessageId());
        }
        transport.onReceived(data);
    }

    /**
     * Tells the client where the transfer of data of dataType (1 file, 2 bytes, 3 stream) stands.
     */
    public void send(TransferProgress progress, byte kind, int dataType) {
        if (closed) {
            return;
        }
        synchronized (this) {
            lastReport = progress;
        }
        Logger.debug("PacketHandler", "report kind " + kind + ", type " + dataType + ", status "
            + progress.getStatus() + ", " + progress.getBytesTransferred() + "/" + progress.getTotalBytes());
        transport.onTransferUpdate(progress);
    }

    /**
     * The sent transfer of data of dataType is over: its last report goes to analytics, and no
     * report follows.
     */
    public void setStatus(int dataType) {
        TransferProgress last;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            last = lastReport;
        }
        if (last == null) {
            return;
        }
        AnalyticsReporter.reportTransferInfo(last.getBytesTransferred(), transport.getLinkType(),
            last.getDataId(), dataType);
        AnalyticsReporter.reportTransferResult(last.getStatus(), last.getDataId(), dataType);
    }
}
