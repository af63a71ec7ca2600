/*
 * Send-result listener for a BytesTxTask: status IoChannel.STATUS_SENT finishes the task as a
 * success, and any other status finishes it as a failure.
 */
package com.huawei.hms.nearby;

class BytesTxSendCallback extends PacketListener {
    final BytesTxTask owner;

    BytesTxSendCallback(BytesTxTask owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Tlv tlv, int status) {
        Logger.info("BytesTxTask", "BytesTxTask onSend(), status: " + status);
        if (status == IoChannel.STATUS_SENT) {
            owner.finish(TransferProgress.STATUS_SUCCESS);
        } else {
            owner.finish(TransferProgress.STATUS_FAILURE);
        }
    }
}
