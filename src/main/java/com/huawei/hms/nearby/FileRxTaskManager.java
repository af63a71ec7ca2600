/*
 * Keeps one FileTransferState per file under way, keyed by the string form of the frame's raw
 * session id. onFileTlv sends sub-type 1 to onStart, which opens the stream and adds the entry;
 * later frames look that entry up. drop, close and report are the steps shared by every ending,
 * and each ending marks the state finished, so frames that come afterwards are ignored.
 * FileRxListener calls onFilePacket back once a failure notice has gone out.
 */
package com.huawei.hms.nearby;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receives the files of one connection into the download folder FileData names: the START frame
 * opens the file, data frames are written to it with progress, FILE_END hands the whole file to
 * the client and tells the sender (7), a cancel from the sender drops it. A file that cannot be
 * stored is reported failed and the sender is told (6); once that notice is sent (FileRxListener),
 * the partial file is dropped.
 */
public class FileRxTaskManager {
    private static final int TYPE_FILE = 1;

    private final Map<String, FileTransferState> states = new ConcurrentHashMap<>();

    private final MessageSender sender;

    private final PacketHandler notifier;

    private final PacketListener failureNoticeListener = new FileRxListener(this);

    public FileRxTaskManager(MessageSender sender, TransferOptions options) {
        this.sender = sender;
        this.notifier = new PacketHandler(options);
    }

    void onFileTlv(FileTlv tlv) {
        String sessionId = ByteUtil.bytesToString(tlv.getSessionId());
        // Only the low 32 bits are kept, sign-extended, which is the same cut cancel applies to
        // the client's dataId.
        long id = (int) ByteUtil.toLong(tlv.getSessionId());
        if (tlv.getSubType() == 1) {
            onStart(sessionId, id, tlv);
            return;
        }
        FileTransferState state = states.get(sessionId);
        // Frames are ignored for an id that never started, was already removed, or failed and is
        // still waiting on its notice.
        if (state == null || state.isFinished()) {
            return;
        }
        switch (tlv.getSubType()) {
            case 2:
                try {
                    state.getStream().write(tlv.getData());
                } catch (IOException e) {
                    Logger.error("FileRxTaskManager", "write file failed.");
                    fail(sessionId, tlv.getSessionId(), state);
                    return;
                }
                // Bytes are counted only after the write succeeds; a failed write ends the file
                // through fail without counting them.
                state.addReceived(tlv.getData().length);
                report(state, TransferProgress.STATUS_IN_PROGRESS);
                break;
            case 3:
                // The state is marked finished before removal, so a cancel arriving at the same
                // moment gets false. The stream is closed before the client gets the file, so
                // every write is complete.
                state.markFinished();
                states.remove(sessionId);
                close(state);
                notifier.receive(state.getTask());
                report(state, TransferProgress.STATUS_SUCCESS);
                sender.send(new FileTlv(FileTlv.FLAG_FILE, tlv.getSessionId(), (byte) 7, new byte[0]), null);
                break;
            case 4:
                Logger.info("FileRxTaskManager", "file cancelled by sender.");
                // The state keeps its sizes after drop, so the cancelled report still shows how
                // far the file got.
                drop(sessionId, state);
                report(state, TransferProgress.STATUS_CANCELLED);
                break;
            default:
                break;
        }
    }

    private void onStart(String sessionId, long id, FileTlv tlv) {
        FileData fileData = FileData.parseStartPacket(tlv.getData(), id);
        if (fileData == null) {
            // An unreadable START gives no size, so the failure is reported with total -1 and
            // received 0.
            notifier.send(new TransferProgress(TransferProgress.STATUS_FAILURE, id, -1, 0), PacketHandler.KIND_UPDATE,
                TYPE_FILE);
            sender.send(new FileTlv(FileTlv.FLAG_FILE, tlv.getSessionId(), (byte) 6, new byte[0]), null);
            return;
        }
        File file = new File(fileData.getFileName());
        try {
            // Opening the stream creates or truncates the file, so the existence check in
            // FileDataSource.create then passes.
            FileOutputStream stream = new FileOutputStream(file);
            FileDataMessage task = FileDataMessage.fromSource(
                FileDataMessage.FileDataSource.create(file, fileData.getFileSize()), id);
            FileTransferState state = new FileTransferState(task, file.getPath(), fileData.getFileSize(), 0, stream);
            states.put(sessionId, state);
            report(state, TransferProgress.STATUS_IN_PROGRESS);
        } catch (FileNotFoundException e) {
            Logger.error("FileRxTaskManager", "create file failed.");
            notifier.send(new TransferProgress(TransferProgress.STATUS_FAILURE, id, fileData.getFileSize(), 0),
                PacketHandler.KIND_UPDATE, TYPE_FILE);
            sender.send(new FileTlv(FileTlv.FLAG_FILE, tlv.getSessionId(), (byte) 6, new byte[0]), null);
        }
    }

    /**
     * Reports the failure and tells the sender; the file is dropped once the notice went out.
     */
    private void fail(String sessionId, byte[] rawId, FileTransferState state) {
        // The entry stays in the map, marked finished, until onFilePacket drops it after the
        // notice.
        state.markFinished();
        report(state, TransferProgress.STATUS_FAILURE);
        // If the notice cannot be handed to the sender at all, the file is dropped at once.
        if (!sender.send(new FileTlv(FileTlv.FLAG_FILE, rawId, (byte) 6, new byte[0]), failureNoticeListener)) {
            onFilePacket(sessionId, IoChannel.STATUS_FAILED);
        }
    }

    /**
     * The failure notice for sessionId went out (status 1) or could not (2): the file goes.
     */
    void onFilePacket(String sessionId, int status) {
        Logger.info("FileRxTaskManager", "failure notice sent, status " + status);
        FileTransferState state = states.get(sessionId);
        if (state != null) {
            drop(sessionId, state);
        }
    }

    /**
     * The client stops receiving dataId: the sender is told (5) and the file dropped.
     */
    boolean cancel(long dataId) {
        // The map key is rebuilt from the int bytes of dataId, so a file is found only when this
        // gives the same string as its frames' raw id.
        byte[] rawId = ByteUtil.toBytes((int) dataId);
        String sessionId = ByteUtil.bytesToString(rawId);
        FileTransferState state = states.get(sessionId);
        if (state == null || state.isFinished()) {
            return false;
        }
        state.markFinished();
        sender.send(new FileTlv(FileTlv.FLAG_FILE, rawId, (byte) 5, new byte[0]), null);
        drop(sessionId, state);
        report(state, TransferProgress.STATUS_CANCELLED);
        return true;
    }

    /**
     * The link is gone: every file under way fails.
     */
    void closeAll() {
        for (Map.Entry<String, FileTransferState> entry : states.entrySet()) {
            FileTransferState state = entry.getValue();
            // This is read before drop, which marks the state finished, so a file already failed
            // or ended is not reported twice.
            boolean wasFinished = state.isFinished();
            drop(entry.getKey(), state);
            if (!wasFinished) {
                report(state, TransferProgress.STATUS_FAILURE);
            }
        }
    }

    private void drop(String sessionId, FileTransferState state) {
        state.markFinished();
        states.remove(sessionId);
        // The stream is closed before the delete; a failed delete is only logged and leaves the
        // partial file.
        close(state);
        if (!state.getFile().delete()) {
            Logger.warn("FileRxTaskManager", "delete partial file failed.");
        }
    }

    private static void close(FileTransferState state) {
        try {
            state.getStream().close();
        } catch (IOException e) {
            Logger.error("FileRxTaskManager", "close file failed.");
        }
    }

    private void report(FileTransferState state, int status) {
        notifier.send(new TransferProgress(status, state.getTask().getMessageId(), state.getTotalSize(),
            state.getReceivedSize()), PacketHandler.KIND_UPDATE, TYPE_FILE);
    }
}
