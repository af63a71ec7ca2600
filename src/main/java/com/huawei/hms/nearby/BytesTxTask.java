/*
 * Sends one FileDataMessage payload as a single bytes TLV over a Channel and reports the outcome.
 * send passes the TLV to the channel with a BytesTxSendCallback, whose result calls finish; a
 * refused send calls finish with failure right away. finish sends a TransferResult through a
 * PacketHandler, tells the ByteCountListener the message id, and then sets the handler status.
 */
package com.huawei.hms.nearby;

public class BytesTxTask {
    private Channel channel;
    private FileDataMessage message;
    /**
     * Encoded once from the message id and reused as the TLV id.
     */
    private byte[] encodedId;
    private PacketHandler packetSender;
    private PacketListener sendCallback = new BytesTxSendCallback(this);
    private ByteCountListener finishListener;

    public BytesTxTask(Channel channel, PacketTransport packetTransport,
                       FileDataMessage message, ByteCountListener finishListener) {
        this.channel = channel;
        this.message = message;
        this.encodedId = ByteUtil.encodeId(message.getMessageId());
        this.packetSender = new PacketHandler(packetTransport);
        this.finishListener = finishListener;
    }

    public void send() {
        byte[] data = message.getPayload();
        Logger.info("BytesTxTask", "BytesTxTask.send(), Bytes length: " + data.length);

        FileTlv tlv = new FileTlv(FileTlv.FLAG_BYTES, encodedId, (byte) 1, data);

        boolean isSendSuccess = this.channel.send(tlv, sendCallback);

        // A refused send is finished here as a failure.
        if (!isSendSuccess) {
            finish(TransferProgress.STATUS_FAILURE);
        }

        Logger.info("BytesTxTask", "send Bytes result: " + isSendSuccess);
    }

    public void finish(int statusFlag) {
        Logger.info("BytesTxTask", "finish BytesTxTask. status: " + statusFlag);
        long length = message.getPayload().length;
        // Only success counts the payload as transferred: a 500-byte payload reports 500 of 500 on
        // success and 0 of 500 otherwise.
        long transferredBytes;
        if (statusFlag == TransferProgress.STATUS_SUCCESS) {
            transferredBytes = length;
        } else {
            transferredBytes = 0L;
        }
        TransferResult fileRequestResponseMessage =
            new TransferResult(statusFlag, message.getMessageId(), length, transferredBytes);
        packetSender.send(fileRequestResponseMessage, PacketHandler.KIND_UPDATE, 2);

        // The result packet is sent before the listener is told, and the handler status is set
        // last.
        finishListener.onProgress(message.getMessageId());

        packetSender.setStatus(2);
    }

    interface ByteCountListener {
        /**
         * Called when the bytes task finishes
         *
         * @param value message id
         */
        void onProgress(long value);
    }
}
