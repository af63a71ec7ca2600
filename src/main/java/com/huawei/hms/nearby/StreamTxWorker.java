package com.huawei.hms.nearby;

import java.io.IOException;

/**
 * Reads a stream task's input and sends it as data chunks (type 1) of the link's buffer size,
 * with progress every PROGRESS_STEP bytes; at the end of the input it sends the end chunk (type 3)
 * and the task finishes when the receiver tells it has all (see StreamTxController). A read error
 * sends the failed chunk (type 2) and finishes with 2.
 */
class StreamTxWorker implements Runnable {
    static final int PROGRESS_STEP = 64 * 1024;

    private final StreamTxTask task;

    StreamTxWorker(StreamTxTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            while (!task.finished && !Thread.currentThread().isInterrupted()) {
                int count = task.inputStream.read(task.buffer);
                // A cancel may end a blocked read early: what it returns is not the stream's end.
                if (task.finished || task.task.isCancelled()) {
                    return;
                }
                if (count < 0) {
                    task.sendChunk(3, new byte[0], false);
                    return;
                }
                if (count == 0) {
                    continue;
                }
                byte[] chunk = task.chunkBuffer.obtain(count);
                System.arraycopy(task.buffer, 0, chunk, 0, count);
                if (!task.sendChunk(1, chunk, false)) {
                    return;
                }
                task.offset += count;
                task.unackedBytes += count;
                task.logRate(task.offset);
                if (task.unackedBytes >= PROGRESS_STEP) {
                    task.finishTransfer(TransferProgress.STATUS_IN_PROGRESS);
                    task.unackedBytes = 0;
                }
            }
        } catch (IOException e) {
            // Also how a read ends when the stream was closed by a finish or cancel.
            Logger.info("StreamTxTask", "read stream ended: " + e.getMessage());
            if (!task.task.isCancelled() && task.sendChunk(2, new byte[0], false)) {
                task.finishTransfer(TransferProgress.STATUS_FAILURE);
            }
        } catch (InterruptedException e) {
            Logger.info("StreamTxTask", "stream worker interrupted.");
        }
    }
}
