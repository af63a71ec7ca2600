package com.huawei.hms.nearby;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Carries Tlv frames (type, flags, 2-byte length, value) both ways over one connection's streams.
 * Four tasks run it: ReceiveTask reads frames into queue; IoChannelDispatchTask hands each to the
 * handler registered for its type and acknowledges it; PackingTask packs the frames given to send
 * into their byte form; the write task puts them on the output stream.
 * Each side numbers the frames it sends from 1 in the order they are written (acknowledgements not
 * counted); the receiver numbers them the same way in the order read, and its acknowledgement (a
 * Tlv of type Tlv.ACK_TYPE holding that number) completes the send: the send's PacketListener hears
 * onResult(tlv, 1) once the peer has handled the frame, or onResult(tlv, 2) when packing or writing
 * failed or the channel closed first.
 */
public class IoChannel {
    static final int STATUS_SENT = 1;

    static final int STATUS_FAILED = 2;

    /**
     * The largest frame: the 4-byte header and a value of 65535 bytes.
     */
    static final int MAX_FRAME = 4 + 65535;

    /**
     * How many sends may wait to be packed; acknowledgements are never refused.
     */
    private static final int MAX_PENDING_SENDS = 1024;

    private static final int TASK_POOL_SIZE = 16;

    /**
     * Put into queue by close, after the frames already received: the dispatch task hands those
     * out, then ends at this frame (it is not valid).
     */
    private static final Tlv END_OF_QUEUE = new Tlv((byte) 0, (byte) 0, null);

    final Connection connection;

    final BlockingQueue<Tlv> queue = new LinkedBlockingQueue<>();

    final BlockingDeque<PacketTask> packQueue = new LinkedBlockingDeque<>();

    final BlockingQueue<PacketTask> sendQueue = new LinkedBlockingQueue<>();

    final BlockingQueue<PacketTask> taskPool = new ArrayBlockingQueue<>(TASK_POOL_SIZE);

    final Map<Byte, ChannelHandler> handlers = new ConcurrentHashMap<>();

    final AckSender ackSender = new AckSender();

    final ChannelStateMonitor stateMonitor = new ChannelStateMonitor();

    volatile DataTransferEngine transferEngine;

    FutureTask<Void> readFuture;

    FutureTask<Void> packFuture;

    FutureTask<Void> dispatchFuture;

    private FutureTask<Void> writeFuture;

    volatile boolean closed = false;

    volatile boolean reading = false;

    /**
     * Frames read so far (acknowledgements not counted); used by the read task only.
     */
    private int receivedCount = 0;

    /**
     * Frames written so far (acknowledgements not counted); used by the write task only.
     */
    private int sentCount = 0;

    public IoChannel(Connection connection) {
        this.connection = connection;
        // Acknowledgements need an entry so that the dispatch task runs them through MessageFilter,
        // which hands them to ackSender; no handler ever sees one.
        handlers.put(Tlv.ACK_TYPE, tlv -> { });
    }

    /**
     * Starts the four tasks. Each future is set before its task runs, since the tasks read them.
     */
    public synchronized void start() {
        if (readFuture != null || closed) {
            return;
        }
        reading = true;
        readFuture = new FutureTask<>(new ReceiveTask(this), null);
        packFuture = new FutureTask<>(new PackingTask(this), null);
        dispatchFuture = new FutureTask<>(new IoChannelDispatchTask(this), null);
        writeFuture = new FutureTask<>(this::writeFrames, null);
        TaskExecutor.getInstance().execute(dispatchFuture);
        TaskExecutor.getInstance().execute(writeFuture);
        TaskExecutor.getInstance().execute(packFuture);
        TaskExecutor.getInstance().execute(readFuture);
        stateMonitor.setState(ChannelStateMonitor.STATE_OPEN);
    }

    /**
     * Frames of this type go to handler from now on (one handler a type).
     */
    public void registerHandler(byte type, ChannelHandler handler) {
        handlers.put(type, handler);
    }

    public void unregisterHandler(byte type) {
        handlers.remove(type);
    }

    /**
     * Queues tlv to be sent after what is queued already. False when the channel is closed or too
     * many sends wait; then callback is not called.
     */
    public boolean send(Tlv tlv, PacketListener callback) {
        return enqueue(tlv, callback, false);
    }

    /**
     * Like send, but tlv goes ahead of the sends still waiting to be packed.
     */
    public boolean sendUrgent(Tlv tlv, PacketListener callback) {
        return enqueue(tlv, callback, true);
    }

    public boolean isClosed() {
        return closed;
    }

    public ChannelStateMonitor getStateMonitor() {
        return stateMonitor;
    }

    /**
     * The transfer engine running over this channel hears each change of the channel's state
     * (through ChannelStateCallback).
     */
    public void setTransferEngine(DataTransferEngine engine) {
        transferEngine = engine;
        stateMonitor.addListener(new ChannelStateCallback(this));
    }

    private boolean enqueue(Tlv tlv, PacketListener callback, boolean urgent) {
        if (closed || tlv == null) {
            return false;
        }
        if (!tlv.isAckMessage() && packQueue.size() >= MAX_PENDING_SENDS) {
            Logger.warn("IoChannel", "too many frames wait to be sent");
            return false;
        }
        PacketTask task = taskPool.poll();
        if (task == null) {
            task = new PacketTask();
        }
        task.message = tlv;
        task.callback = callback;
        return urgent ? packQueue.offerFirst(task) : packQueue.offer(task);
    }

    /**
     * Packs message into the task's buffer: a Tlv subclass first fills its value in pack(), a plain
     * Tlv is sent with the value it holds.
     */
    boolean packMessage(Tlv message, PacketTask task) {
        if (message.getClass() != Tlv.class && !message.pack()) {
            Logger.error("IoChannel", "pack message failed, type " + message.getType());
            return false;
        }
        if (task.buffer == null) {
            task.buffer = new byte[MAX_FRAME];
        }
        if (!Tlv.pack(message, task.buffer, false)) {
            return false;
        }
        task.length = message.packedLength();
        return true;
    }

    /**
     * Reads one frame and queues it for dispatch; throws at the end of the stream or on a frame
     * that is not a valid Tlv.
     */
    void readFromSocketInputStream(byte[] buffer, InputStream inputStream) throws IOException {
        readFully(inputStream, buffer, 0, 4);
        int valueLength = ByteUtil.toInt(buffer, 2);
        readFully(inputStream, buffer, 4, valueLength);
        Tlv tlv = Tlv.parse(buffer, valueLength + 4, null);
        if (tlv == null) {
            throw new IOException("invalid frame");
        }
        if (tlv.isAckMessage()) {
            if (valueLength != 4) {
                throw new IOException("invalid acknowledgement");
            }
            tlv.setSequenceNumber((int) ByteUtil.toLong(tlv.getData()));
        } else {
            tlv.setSequenceNumber(++receivedCount);
        }
        queue.offer(tlv);
    }

    private static void readFully(InputStream inputStream, byte[] buffer, int offset, int length)
        throws IOException {
        int done = 0;
        while (done < length) {
            int count = inputStream.read(buffer, offset + done, length - done);
            if (count < 0) {
                throw new EOFException("end of stream");
            }
            done += count;
        }
    }

    boolean isTlvValid(Tlv tlv) {
        return tlv != END_OF_QUEUE;
    }

    void closeStream(InputStream inputStream, String errorMessage) {
        try {
            inputStream.close();
        } catch (IOException e) {
            Logger.error("IoChannel", errorMessage);
        }
    }

    /**
     * The write task: numbers each frame, lets ackSender wait for its acknowledgement and writes
     * it. A write error closes the channel.
     */
    private void writeFrames() {
        OutputStream outputStream = connection.getOutputStream();
        if (outputStream == null) {
            Logger.error("IoChannel", "write thread has started, but OutputStream is null");
            close();
            return;
        }
        try {
            while (!closed) {
                PacketTask task = sendQueue.take();
                if (closed) {
                    complete(task, STATUS_FAILED);
                    break;
                }
                boolean isAck = task.message.isAckMessage();
                if (!isAck) {
                    task.sequenceNumber = ++sentCount;
                    ackSender.track(task);
                }
                outputStream.write(task.buffer, 0, task.length);
                outputStream.flush();
                if (isAck) {
                    recycle(task);
                }
            }
        } catch (InterruptedException e) {
            Logger.debug("IoChannel", "write thread is interrupted.");
        } catch (IOException e) {
            Logger.error("IoChannel", "write failed, channel close.");
            close();
        }
    }

    /**
     * Stops sending at once: every send not yet acknowledged hears 2. Frames already received are
     * still handed to their handlers. The connection's streams are left to their owner.
     */
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        if (packFuture != null) {
            packFuture.cancel(true);
            writeFuture.cancel(true);
            readFuture.cancel(false);
        }
        queue.offer(END_OF_QUEUE);
        List<PacketTask> unsent = new ArrayList<>();
        packQueue.drainTo(unsent);
        sendQueue.drainTo(unsent);
        for (PacketTask task : unsent) {
            complete(task, STATUS_FAILED);
        }
        ackSender.failAll();
        stateMonitor.setState(ChannelStateMonitor.STATE_CLOSED);
    }

    private void complete(PacketTask task, int status) {
        Tlv message = task.message;
        PacketListener callback = task.callback;
        recycle(task);
        if (callback != null && message != null && !message.isAckMessage()) {
            callback.onResult(message, status);
        }
    }

    private void recycle(PacketTask task) {
        task.message = null;
        task.callback = null;
        if (!closed) {
            taskPool.offer(task);
        }
    }

    /**
     * The streams an IoChannel runs over, and who hears that reading ended (the peer closed the
     * link, or it broke).
     */
    public interface Connection {
        InputStream getInputStream();

        OutputStream getOutputStream();

        void onReadFinished();
    }

    /**
     * One frame to send, its packed bytes, its number and the listener of its result. Kept in
     * taskPool for reuse, buffer included.
     */
    static class PacketTask {
        Tlv message;

        PacketListener callback;

        byte[] buffer;

        int length;

        int sequenceNumber;

        Tlv getMessage() {
            return message;
        }
    }

    /**
     * Sends the acknowledgement of each frame handled, and completes each sent frame when its
     * acknowledgement comes back.
     */
    final class AckSender {
        private final Map<Integer, PacketTask> waiting = new ConcurrentHashMap<>();

        void sendAck(int sequenceNumber) {
            enqueue(new Tlv(Tlv.ACK_TYPE, (byte) 0, ByteUtil.toBytes(sequenceNumber)), null, true);
        }

        void track(PacketTask task) {
            waiting.put(task.sequenceNumber, task);
        }

        void onAck(int sequenceNumber) {
            PacketTask task = waiting.remove(sequenceNumber);
            if (task != null) {
                complete(task, STATUS_SENT);
            }
        }

        void failAll() {
            List<PacketTask> tasks = new ArrayList<>(waiting.values());
            waiting.clear();
            for (PacketTask task : tasks) {
                complete(task, STATUS_FAILED);
            }
        }
    }
}
