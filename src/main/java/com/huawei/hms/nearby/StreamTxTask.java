/*
 * Sends one stream's data over a TlvChannel as stream-flagged FileTlv chunks. A StreamTxWorker
 * runs on TaskExecutor inside a FutureTask, and send results come back through
 * StreamTxResultCallback. Progress and final statuses go out as StreamStatusMessage through a
 * TransferSender. Under streamLock, finishTransfer acts on a final status only once: it sets
 * closed, closes the input, and from then on sendChunk and further finishTransfer calls do
 * nothing. Nothing is sent until start is called.
 */
package com.huawei.hms.nearby;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class StreamTxTask {

    private TlvChannel channel;

    private FileSession config;

    /**
     * Opened in the constructor. finishWithStatus treats null as "nothing to finish", and
     * closeStream skips closing it.
     */
    InputStream inputStream;

    byte[] buffer;

    /**
     * Becomes true on the first final status and never resets, which turns off both chunk sending
     * and later status messages.
     */
    private AtomicBoolean closed;

    /**
     * Reported as the position in every status message. This class only sets it to zero.
     */
    long offset;

    /**
     * If this is positive when a final status arrives, an extra urgent in-progress status carrying
     * the current offset is sent first.
     */
    long unackedBytes;

    private byte[] streamIdBytes;

    private TransferSender sender;

    private PacketListener sendCallback;

    private Object streamLock;

    /**
     * Capacity 128. The result callback releases each sent chunk's data back into it, and
     * cancelTransfer clears it.
     */
    ChunkBuffer chunkBuffer;

    /**
     * Null until start runs, which is why cancelTransfer copies and checks it before cancelling.
     */
    FutureTask task;

    boolean finished;

    /**
     * Beginning of logRate's current measurement window. Zero means no window has been opened yet.
     */
    private long rateWindowStartNanos;
    private long rateWindowStartBytes;

    public StreamTxTask(TlvChannel tlvChannel, FileSession fileSession, TransferOptions options) {
        this.finished = false;
        this.closed = new AtomicBoolean(false);
        this.streamLock = new Object();
        this.offset = 0;
        this.unackedBytes = 0;

        this.sendCallback = new StreamTxResultCallback(this);
        this.channel = tlvChannel;
        this.config = fileSession;
        // The stream id is converted to bytes once and reused in every chunk header.
        this.streamIdBytes = ByteUtil.toBytes(config.getStreamId());

        this.sender = new TransferSender(options);
        // The source is opened as soon as the task is built, so a task that is never started still
        // holds an open stream until it is finished.
        this.inputStream = config.getSource().openStream();
        this.buffer = new byte[this.channel.getConfig().getBufferSize()];
        this.chunkBuffer = new ChunkBuffer(128);
    }

    void finishTransfer(final int status) {
        synchronized (streamLock) {
            // After closing, every call returns here, including in-progress updates, so at most
            // one final status is ever processed.
            if (closed.get()) {
                return;
            }
            // Any status other than in-progress is final: the task is marked closed, pending bytes
            // are reported, and the input is closed before the final status is sent.
            if (TransferProgress.STATUS_IN_PROGRESS != status) {
                closed.set(true);
                if (unackedBytes > 0) {
                    StreamStatusMessage message = new StreamStatusMessage(TransferProgress.STATUS_IN_PROGRESS,
                        config.getStreamId(), -1L, offset);
                    sender.send(message, channel.getConfig().getTimeout(), TransferSender.PRIORITY_URGENT);
                }
                closeStream();
            }

            // Sent for in-progress and final statuses alike, using the session's priority rather
            // than the urgent priority.
            StreamStatusMessage message = new StreamStatusMessage(status, config.getStreamId(),
                -1L, offset);
            sender.send(message, channel.getConfig().getTimeout(), config.getPriority());
        }
    }

    final boolean sendChunk(int type, byte[] data, boolean isPriority) {
        // Returns false without sending once the task is closed, so a worker loop can stop on a
        // false result.
        if (closed.get()) {
            return false;
        }

        FileTlv fileTlv = new FileTlv(FileTlv.FLAG_STREAM, streamIdBytes, (byte) type, data);
        fileTlv.setChunkBuffer(chunkBuffer);

        // isPriority selects the channel's urgent queue. A false return from either queue counts
        // as a send failure.
        boolean isOk = isPriority ? channel.sendUrgent(fileTlv, sendCallback) : channel.send(fileTlv, sendCallback);
        if (!isOk) {
            Logger.info("StreamTxTask", "send stream data result error.");
            // The transfer is failed first, then an empty chunk of type 2 is still sent. It goes
            // straight to channel.send, so the closed flag does not stop it.
            finishTransfer(TransferProgress.STATUS_FAILURE);

            FileTlv failTlv = new FileTlv(FileTlv.FLAG_STREAM, streamIdBytes, (byte) 2, new byte[0]);
            channel.send(failTlv, sendCallback);

            return false;
        }
        // Flushed after every accepted chunk, so each chunk is pushed out without waiting for
        // more.
        channel.flush();
        return true;
    }

    final void logRate(long txBytes) {
        long newTime = System.nanoTime();

        // The first call only opens the window. Later calls log once more than 1e9 ns have passed,
        // reporting the bytes counted in the window divided by 1,048,576. For example, 5,242,880
        // bytes logs 5.00 MB/s.
        if (0 == this.rateWindowStartNanos) {
            this.rateWindowStartNanos = newTime;
            this.rateWindowStartBytes = txBytes;
        } else {
            // 每秒输出一次发送速率
            if ((newTime - this.rateWindowStartNanos) > 1000000000L) {
                this.rateWindowStartNanos = newTime;
                long rate = txBytes - this.rateWindowStartBytes;
                this.rateWindowStartBytes = txBytes;

                Logger.info("StreamTxTask", "Stream tx rate " +
                    new DecimalFormat("#0.00").format(rate / 1.048576E06) + " MB/s");
            }
        }
    }

    private void closeStream() {
        synchronized (streamLock) {
            sender.cancel(TransferSender.PRIORITY_URGENT);
            // The urgent sender queue is cancelled even when there is no input stream to close.
            if (inputStream == null) {
                return;
            }
            try {
                inputStream.close();
            } catch (IOException e) {
                Logger.error("StreamTxTask", "close stream error.");
            }
        }
    }

    public void start() {
        // StreamTxWorker runs with a null result. The FutureTask is kept so that cancel(true) can
        // interrupt the worker thread.
        task = new FutureTask<>(new StreamTxWorker(this), null);
        TaskExecutor.getInstance().execute(task);
    }

    public boolean onRemoteDone(long streamId) {
        // Only a matching id finishes the transfer as successful. The return value tells the
        // caller whether the id matched.
        if (streamId == config.getStreamId()) {
            finishTransfer(TransferProgress.STATUS_SUCCESS);
            return true;
        }
        return false;
    }

    public boolean finishWithStatus(long streamId, int status) {
        // A null input stream or a different stream id leaves the task untouched and returns
        // false.
        if (inputStream == null || streamId != config.getStreamId()) {
            return false;
        }
        finished = true;
        // For a cancel, an empty chunk with the cancelled status as its type goes out while the
        // task is still open, before the final status closes it.
        if (status == TransferProgress.STATUS_CANCELLED) {
            sendChunk(status, new byte[0], false);
        }
        finishTransfer(status);

        return true;
    }

    public boolean cancelTransfer() {
        // Interrupts the worker if start ran, discards buffered chunks, then finishes as failed.
        // The id always matches here, so the result is false only when the input stream is null.
        FutureTask task = this.task;
        if (task != null) {
            task.cancel(true);
        }
        chunkBuffer.clear();
        return finishWithStatus(config.getStreamId(), TransferProgress.STATUS_FAILURE);
    }

    public boolean onRemoteStatus(long streamId, int status) {
        if (streamId == config.getStreamId()) {
            return finishWithStatus(config.getStreamId(), status);
        }
        return false;
    }
}
