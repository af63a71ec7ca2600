/*
 * Holds at most one outgoing StreamTxTask and passes abort, cancel and remote TLV status requests
 * to it. Starting a stream first cancels any task that is already there.
 */
package com.huawei.hms.nearby;

public class StreamTxController {
    private StreamTxTask streamTask;

    public int abortStream(long streamId) {
        // Returns 0 only when a task exists and accepts the cancel for this id. It returns -1 when
        // there is no task, the id differs or the task's input stream is null.
        if (streamTask != null && streamTask.finishWithStatus(streamId, TransferProgress.STATUS_CANCELLED)) {
            return 0;
        }
        return -1;
    }

    public void cancelStream() {
        if (streamTask != null) {
            streamTask.cancelTransfer();
        }
    }

    public void handleTlvStatus(long streamId, byte status) {
        // Status 5 maps to cancelled, 6 to failure and 7 to remote done; other bytes are ignored.
        // For example, status 6 calls onRemoteStatus with STATUS_FAILURE.
        if (5 == status || 6 == status) {
            int localStatus = (6 == status) ? TransferProgress.STATUS_FAILURE : TransferProgress.STATUS_CANCELLED;
            if (streamTask != null) {
                streamTask.onRemoteStatus(streamId, localStatus);
            }
        }
        if (7 == status) {
            if (streamTask != null) {
                streamTask.onRemoteDone(streamId);
            }
        }
    }

    public void startStream(TlvChannel tlvChannel, TransferOptions options, FileSession fileSession) {
        // The previous task is finished as failed before it is replaced, so only one stream is
        // driven per controller.
        if (streamTask != null) {
            streamTask.cancelTransfer();
        }
        streamTask = new StreamTxTask(tlvChannel, fileSession, options);
        streamTask.start();
    }
}
