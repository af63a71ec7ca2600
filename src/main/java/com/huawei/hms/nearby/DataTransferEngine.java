package com.huawei.hms.nearby;

import com.huawei.hms.nearby.transfer.Data;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The transfers over one connection's IoChannel, both ways. Sending: send queues the data in
 * sendTasks and a DataSendTask starts it (SendResultTask); the bytes, file and stream tasks then
 * run on their own. While the channel is not open yet a P2pConnectWaitTask waits for it (once, at
 * most the configured wait); sends the channel could not take wait (sendWaiting) and are retried
 * by ResultHandlerTask when the channel opens or a send ends, and fail when it closes.
 * Receiving: the transfer frames (FileTlv) go to the bytes, file and stream receivers, and the
 * receivers' answers to the send tasks.
 * lock guards active and the starting of sends (so currentSendTask is the one being started);
 * sendLock guards sendTasks, currentSendTask and sendWaiting; resultLock guards resultActive (a
 * retry round under way); waitLock is what the wait for the channel waits on.
 */
public class DataTransferEngine implements TlvListener {
    /**
     * The channel is closed or not open.
     */
    static final int STATUS_NOT_CONNECTED = 8003;

    static final int STATUS_INVALID = -1;

    private static final int TYPE_STREAM = 3;

    private static final int PIPE_SIZE = 1024 * 1024;

    private static final Map<IoChannel, DataTransferEngine> ENGINES = new ConcurrentHashMap<>();

    final Object lock = new Object();

    final Object sendLock = new Object();

    final Object resultLock = new Object();

    final Object waitLock = new Object();

    boolean active = true;

    boolean resultActive;

    boolean sendWaiting;

    boolean p2pWaited;

    FileSession currentSendTask;

    final List<FileSession> sendTasks = new ArrayList<>();

    private final IoChannel ioChannel;

    private final Channel channel;

    private final PacketTransport transport;

    private final Map<String, FileTxTask> fileTxTasks = new ConcurrentHashMap<>();

    private final StreamTxController streamTxController = new StreamTxController();

    private final BytesRxTaskManager bytesRxTaskManager;

    private final FileRxTaskManager fileRxTaskManager;

    private final Map<String, StreamRx> streamsRx = new ConcurrentHashMap<>();

    /**
     * Streams received and ended here; frames of theirs still on the way are dropped.
     */
    private final Set<String> endedStreamsRx = ConcurrentHashMap.newKeySet();

    private final PacketHandler streamRxNotifier;

    /**
     * The engine of a channel that runs over a ConnectionSession. An engine joins its channel when
     * made: it takes the channel's transfer frames and hears its state (setTransferEngine).
     */
    public DataTransferEngine(IoChannel ioChannel) {
        this(ioChannel, new PacketTransport((ConnectionSession) ioChannel.connection),
            ((ConnectionSession) ioChannel.connection).getPipeline().getBufferSize());
    }

    public DataTransferEngine(IoChannel ioChannel, PacketTransport transport, int bufferSize) {
        this.ioChannel = ioChannel;
        this.transport = transport;
        this.channel = new Channel(ioChannel, bufferSize);
        this.bytesRxTaskManager = new BytesRxTaskManager(transport);
        this.fileRxTaskManager = new FileRxTaskManager(channel, transport);
        this.streamRxNotifier = new PacketHandler(transport);
        ENGINES.put(ioChannel, this);
        channel.addListener(this);
        ioChannel.setTransferEngine(this);
    }

    /**
     * The engine of the session's channel, made on first use.
     */
    static DataTransferEngine of(ConnectionSession session) {
        IoChannel ioChannel = session.getChannel();
        synchronized (ENGINES) {
            DataTransferEngine engine = ENGINES.get(ioChannel);
            return engine != null ? engine : new DataTransferEngine(ioChannel);
        }
    }

    static DataTransferEngine find(IoChannel ioChannel) {
        return ioChannel == null ? null : ENGINES.get(ioChannel);
    }

    /**
     * Queues the data and starts sending it; 8003 when the channel is gone.
     */
    int send(FileSession request) {
        synchronized (lock) {
            if (!active || ioChannel.isClosed()) {
                return STATUS_NOT_CONNECTED;
            }
        }
        synchronized (sendLock) {
            sendTasks.add(request);
        }
        TaskExecutor.getInstance().execute(new DataSendTask(this, request));
        return 0;
    }

    /**
     * Starts request, or waits for the channel to open first; non-zero when the engine is done.
     */
    int startSend(FileSession request) {
        synchronized (lock) {
            if (!active || ioChannel.isClosed()) {
                return STATUS_NOT_CONNECTED;
            }
            if (ioChannel.getStateMonitor().getState() != ChannelStateMonitor.STATE_OPEN) {
                synchronized (sendLock) {
                    sendWaiting = true;
                }
                TaskExecutor.getInstance().execute(new P2pConnectWaitTask(this, request));
                return 0;
            }
            new SendResultTask(this, request).run();
            return 0;
        }
    }

    /**
     * Hands task to its send task; 8003 when the channel is not open, -1 when the data has
     * nothing to send. A task no longer queued (cancelled) is not started.
     */
    int transfer(FileSession task) {
        synchronized (sendLock) {
            if (!sendTasks.contains(task)) {
                return 0;
            }
            currentSendTask = task;
            if (ioChannel.getStateMonitor().getState() != ChannelStateMonitor.STATE_OPEN) {
                return STATUS_NOT_CONNECTED;
            }
        }
        Logger.info("DataTransferEngine", "start send data, type " + task.getType());
        switch (task.getType()) {
            case 1:
                if (task.getFileInfo() == null) {
                    return STATUS_INVALID;
                }
                FileTxTask fileTxTask = new FileTxTask(fileTxTasks, channel, transport, new FileMessage(task));
                fileTxTasks.put(fileTxTask.dataIdStr, fileTxTask);
                if (!take(task)) {
                    fileTxTasks.remove(fileTxTask.dataIdStr);
                    return 0;
                }
                fileTxTask.start();
                // The START frame is under way: the data follows it, each chunk once the last is sent.
                if (fileTxTasks.containsKey(fileTxTask.dataIdStr) && !fileTxTask.sendChunk(fileTxTask.getInputStream())) {
                    fileTxTask.terminate();
                }
                break;
            case 2:
                if (task.getBytes() == null) {
                    return STATUS_INVALID;
                }
                if (!take(task)) {
                    return 0;
                }
                new BytesTxTask(channel, transport, FileDataMessage.fromBytes(task.getBytes(), task.getDataId()),
                    messageId -> onSendFinished()).send();
                break;
            case TYPE_STREAM:
                if (task.getSource() == null || task.getSource().openStream() == null) {
                    return STATUS_INVALID;
                }
                if (!take(task)) {
                    return 0;
                }
                streamTxController.startStream(channel, transport, task);
                break;
            default:
                return STATUS_INVALID;
        }
        return 0;
    }

    /**
     * Takes task off the queue as it starts, so that a cancel from now on reaches its send task
     * (a file's is registered first); false when a cancel took it off first: it is not started.
     */
    private boolean take(FileSession task) {
        synchronized (sendLock) {
            currentSendTask = null;
            return sendTasks.remove(task);
        }
    }

    /**
     * result 0: the wait for the channel is over, or a send ended: the waiting sends are retried
     * if the channel is open, else they fail. result 1: the engine can send no more: every waiting
     * send fails. sync false reports on the executor (callers hold the engine's locks).
     */
    void handleTaskResult(int result, boolean sync) {
        List<FileSession> waiting;
        synchronized (sendLock) {
            waiting = new ArrayList<>(sendTasks);
            sendWaiting = false;
        }
        if (waiting.isEmpty()) {
            return;
        }
        if (result == 0 && active && ioChannel.getStateMonitor().getState() == ChannelStateMonitor.STATE_OPEN) {
            synchronized (resultLock) {
                if (resultActive) {
                    return;
                }
                resultActive = true;
            }
            TaskExecutor.getInstance().execute(() -> retry(waiting));
            return;
        }
        synchronized (sendLock) {
            sendTasks.removeAll(waiting);
        }
        for (FileSession task : waiting) {
            report(new TransferProgress(TransferProgress.STATUS_FAILURE, task.getDataId(), sizeOf(task), 0),
                task.getType(), sync);
        }
    }

    /**
     * Starts the waiting sends in turn; a failed one ends the round (ResultHandlerTask).
     */
    private void retry(List<FileSession> waiting) {
        for (FileSession task : waiting) {
            synchronized (lock) {
                synchronized (resultLock) {
                    if (!resultActive) {
                        return;
                    }
                }
                new ResultHandlerTask(this, task).run();
            }
        }
        synchronized (resultLock) {
            resultActive = false;
        }
    }

    /**
     * Tells the client that currentSendTask is in state (2 failed, 3 still waiting: it is retried
     * with the other waiting sends).
     */
    void notifyTransferState(int state, boolean sync) {
        FileSession task;
        synchronized (sendLock) {
            task = currentSendTask;
            if (task == null) {
                return;
            }
            currentSendTask = null;
            if (state == TransferProgress.STATUS_IN_PROGRESS) {
                sendWaiting = true;
            }
        }
        report(new TransferProgress(state, task.getDataId(), sizeOf(task), 0), task.getType(), sync);
    }

    private void report(TransferProgress progress, int dataType, boolean sync) {
        Runnable reporter = () -> {
            PacketHandler handler = new PacketHandler(transport);
            handler.send(progress, PacketHandler.KIND_UPDATE, dataType);
            if (progress.isFinal()) {
                handler.setStatus(dataType);
            }
        };
        if (sync) {
            reporter.run();
        } else {
            TaskExecutor.getInstance().execute(reporter);
        }
    }

    private static long sizeOf(FileSession task) {
        if (task.getBytes() != null) {
            return task.getBytes().length;
        }
        return task.getFileInfo() != null ? task.getFileInfo().getFileSize() : -1;
    }

    private void onSendFinished() {
        boolean waiting;
        synchronized (sendLock) {
            waiting = sendWaiting;
        }
        if (waiting) {
            handleTaskResult(0, true);
        }
    }

    /**
     * Stops the transfer of dataId, sent or received; 0 if there was one, else -1.
     */
    int cancel(long dataId) {
        synchronized (sendLock) {
            for (FileSession task : sendTasks) {
                if (task.getDataId() == dataId) {
                    sendTasks.remove(task);
                    report(new TransferProgress(TransferProgress.STATUS_CANCELLED, dataId, sizeOf(task), 0),
                        task.getType(), false);
                    return 0;
                }
            }
        }
        FileTxTask fileTxTask = fileTxTasks.get(ByteUtil.toHexString(ByteUtil.toBytes((int) dataId)));
        if (fileTxTask != null) {
            fileTxTask.markCancelled();
            return 0;
        }
        if (streamTxController.abortStream((int) dataId) == 0 || fileRxTaskManager.cancel(dataId)
            || cancelStreamRx((int) dataId)) {
            return 0;
        }
        return STATUS_INVALID;
    }

    /**
     * The channel opened or closed: a wait for it ends; on open the waiting sends go, on close
     * every transfer under way fails.
     */
    public void onChannelStateChanged() {
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
        if (ioChannel.getStateMonitor().getState() == ChannelStateMonitor.STATE_OPEN) {
            handleTaskResult(0, true);
            return;
        }
        if (!ioChannel.isClosed()) {
            return;
        }
        synchronized (lock) {
            active = false;
        }
        ENGINES.remove(ioChannel);
        handleTaskResult(1, true);
        for (FileTxTask fileTxTask : new ArrayList<>(fileTxTasks.values())) {
            fileTxTask.terminate();
        }
        streamTxController.cancelStream();
        fileRxTaskManager.closeAll();
        for (String key : new ArrayList<>(streamsRx.keySet())) {
            endStreamRx(key, TransferProgress.STATUS_FAILURE);
        }
    }

    @Override
    public byte getType() {
        return FileTlv.TYPE;
    }

    /**
     * A transfer frame from the peer (on the channel's dispatch thread).
     */
    @Override
    public void onTlvReceived(Tlv tlv) {
        if (!(tlv instanceof FileTlv)) {
            return;
        }
        FileTlv fileTlv = (FileTlv) tlv;
        byte subType = fileTlv.getSubType();
        int id = (int) ByteUtil.toLong(fileTlv.getSessionId());
        switch (fileTlv.getFlag()) {
            case FileTlv.FLAG_BYTES:
                bytesRxTaskManager.onReceiveBytes(ByteUtil.toLong(fileTlv.getSessionId()), fileTlv.getData(), subType);
                break;
            case FileTlv.FLAG_FILE:
                if (subType <= 4) {
                    fileRxTaskManager.onFileTlv(fileTlv);
                } else {
                    onFileAnswer(ByteUtil.toHexString(fileTlv.getSessionId()), subType);
                }
                break;
            case FileTlv.FLAG_STREAM:
                if (subType <= 4) {
                    onStreamTlv(fileTlv, id);
                } else {
                    streamTxController.handleTlvStatus(id, subType);
                }
                break;
            default:
                Logger.warn("DataTransferEngine", "unknown transfer flag " + fileTlv.getFlag());
                break;
        }
    }

    /**
     * The receiver's answer about a file sent: 7 all received, 6 failed, 5 cancelled by it.
     */
    private void onFileAnswer(String dataIdStr, byte answer) {
        FileTxTask fileTxTask = fileTxTasks.get(dataIdStr);
        if (fileTxTask == null) {
            return;
        }
        if (answer == 7) {
            fileTxTask.finish();
        } else if (answer == 6) {
            fileTxTask.terminate();
        } else {
            fileTxTask.markFinishing();
        }
    }

    /**
     * A stream frame from the sender: data (1) goes into the pipe the client reads, which the
     * first frame opens; the end (3), a failure (2) or a cancel (4) closes it.
     */
    private void onStreamTlv(FileTlv tlv, int id) {
        String key = ByteUtil.toHexString(tlv.getSessionId());
        StreamRx stream = streamsRx.get(key);
        if (stream == null) {
            if (endedStreamsRx.contains(key) || (tlv.getSubType() != 1 && tlv.getSubType() != 3)) {
                return;
            }
            try {
                stream = new StreamRx(id);
            } catch (IOException e) {
                Logger.error("DataTransferEngine", "open stream pipe failed.");
                return;
            }
            streamsRx.put(key, stream);
            transport.onReceived(Data.fromStream(Data.Stream.fromInputStream(stream.input), id));
        }
        switch (tlv.getSubType()) {
            case 1:
                try {
                    stream.output.write(tlv.getData());
                } catch (IOException e) {
                    Logger.error("DataTransferEngine", "stream reader gone.");
                    channel.send(new FileTlv(FileTlv.FLAG_STREAM, tlv.getSessionId(), (byte) 6, new byte[0]), null);
                    endStreamRx(key, TransferProgress.STATUS_FAILURE);
                    return;
                }
                stream.received += tlv.getData().length;
                streamRxNotifier.send(new TransferProgress(TransferProgress.STATUS_IN_PROGRESS, id, -1, stream.received),
                    PacketHandler.KIND_UPDATE, TYPE_STREAM);
                break;
            case 3:
                endStreamRx(key, TransferProgress.STATUS_SUCCESS);
                channel.send(new FileTlv(FileTlv.FLAG_STREAM, tlv.getSessionId(), (byte) 7, new byte[0]), null);
                break;
            case 2:
            case 4:
                endStreamRx(key, tlv.getSubType() == 4 ? TransferProgress.STATUS_CANCELLED : TransferProgress.STATUS_FAILURE);
                break;
            default:
                break;
        }
    }

    private boolean cancelStreamRx(int id) {
        byte[] rawId = ByteUtil.toBytes(id);
        String key = ByteUtil.toHexString(rawId);
        if (!streamsRx.containsKey(key)) {
            return false;
        }
        channel.send(new FileTlv(FileTlv.FLAG_STREAM, rawId, (byte) 5, new byte[0]), null);
        endStreamRx(key, TransferProgress.STATUS_CANCELLED);
        return true;
    }

    private void endStreamRx(String key, int status) {
        StreamRx stream = streamsRx.remove(key);
        if (stream == null) {
            return;
        }
        endedStreamsRx.add(key);
        try {
            stream.output.close();
        } catch (IOException e) {
            Logger.error("DataTransferEngine", "close stream pipe failed.");
        }
        streamRxNotifier.send(new TransferProgress(status, stream.id, -1, stream.received),
            PacketHandler.KIND_UPDATE, TYPE_STREAM);
    }

    /**
     * A stream being received: the pipe from this side to the client's reader.
     */
    private static final class StreamRx {
        final int id;

        final PipedInputStream input = new PipedInputStream(PIPE_SIZE);

        final PipedOutputStream output;

        long received;

        StreamRx(int id) throws IOException {
            this.id = id;
            this.output = new PipedOutputStream(input);
        }
    }
}
