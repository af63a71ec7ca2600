/*
 * Send-result listener for a StreamTxTask. It returns each sent FileTlv's data to the task's chunk
 * buffer. On any status other than STATUS_SENT, it fails the transfer and interrupts the worker.
 */
package com.huawei.hms.nearby;

class StreamTxResultCallback extends PacketListener {
    final StreamTxTask streamTask;

    StreamTxResultCallback(StreamTxTask task) {
        this.streamTask = task;
    }

    @Override
    public void onResult(Tlv tlv, int status) {
        if (tlv instanceof FileTlv) {
            streamTask.chunkBuffer.release(((FileTlv) tlv).getData());
        }
        // The release above runs first, so chunk data goes back to the buffer on success and on
        // failure alike.
        if (IoChannel.STATUS_SENT != status) {
            Logger.info("StreamTxTask", "send tlv result: failure");
            streamTask.finishTransfer(TransferProgress.STATUS_FAILURE);
            streamTask.task.cancel(true);
        }
    }
}
