/*
 * Sends one file to a peer as a series of file TLVs. start() checks the path and size, opens the
 * file and sends a START packet (subtype 1) carrying the bare name and the size. Each time
 * FileTxPacketListener sees a chunk sent, onChunkSent adds its length to the running total,
 * reports progress and sends the next chunk of up to 8192 bytes (subtype 2); at EOF it sends
 * FILE_END (subtype 3). The task sits in a map shared with other tasks, keyed by its hex data id.
 * finish, cancel and terminate each close the stream, remove that entry, post a final status and
 * release the notifier.
 */
package com.huawei.hms.nearby;

import com.huawei.secure.android.common.util.SafeString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

public class FileTxTask {
    private FileInputStream inputStream;
    private FileMessage fileMessage;
    private FileStateNotifier notifier;
    private long transferred;
    private MessageSender sender;
    /**
     * 0 means unmarked, 1 is set by markCancelled and 3 by markFinishing; the listener cancels on
     * any nonzero value, and only 1 makes cancel notify the peer.
     */
    private int state;
    /**
     * Hex form of dataId, used as this task's key in the shared tasks map.
     */
    String dataIdStr;
    private long fileSize;
    private byte[] dataId;
    /**
     * One listener for every START, chunk and FILE_END packet, so all their send results come back
     * through FileTxPacketListener.
     */
    private PacketListener packetListener = new FileTxPacketListener(this);
    Map<String, FileTxTask> tasks;

    public FileTxTask(Map<String, FileTxTask> tasks, MessageSender messageSender, TransferOptions options, FileMessage fileMessage) {
        this.tasks = tasks;
        this.sender = messageSender;
        this.notifier = new FileStateNotifier(options);
        this.fileMessage = fileMessage;
        this.dataId = ByteUtil.toBytes(fileMessage.getDataId());
        this.dataIdStr = ByteUtil.toHexString(this.dataId);
        this.fileSize = this.fileMessage.getFileInfo().getFileSize();
    }

    /**
     * Progress is read from the map entry passed in, while the notifier and data id come from this
     * task. Example: for a 20000-byte file sent as chunks of 8192, 8192 and 3616 bytes, the second
     * call reports 16384 of 20000.
     */
    final void onChunkSent(FileTxTask task, FileTlv fileTlv) {
        Logger.info("FileTxTask", "incremental transferred: " + fileTlv.getData().length);
        task.addTransferred(fileTlv.getData().length);
        Logger.info("FileTxTask", "total: " + task.getFileSize() + ", transferred: " + task.getTransferred());
        TransferProgress progress = new TransferProgress(TransferProgress.STATUS_IN_PROGRESS, this.fileMessage.getDataId(), task.getFileSize(), task.getTransferred());
        this.notifier.notifyState(progress, PacketHandler.KIND_UPDATE, 1);
        // If the next chunk cannot be read or queued, the transfer ends as a failure.
        if (!sendChunk(task.getInputStream())) {
            Logger.warn("FileTxTask", "sendFileContent() fail. dataIdStr: " + this.dataIdStr);
            terminate();
        }
    }

    private boolean openInputStream(File file) {
        try {
            this.inputStream = new FileInputStream(file);
            return true;
        } catch (FileNotFoundException notFound) {
            Logger.info("FileTxTask", "create inputStream fail.");
            if (this.inputStream != null) {
                try {
                    this.inputStream.close();
                } catch (IOException e) {
                    Logger.error("FileTxTask", "close inputStream fail." + e.getMessage());
                }
            }
            return false;
        }
    }

    /**
     * Paths longer than 256 characters are rejected, and so is a negative size from the file info;
     * a size of 0 passes.
     */
    private boolean checkFileValid(String path) {
        String message;
        if (path.length() > 256) {
            message = "fileNameLength is out of limit(512), len: " + path.length();
        } else {
            Logger.info("FileTxTask", "fileName is: " + path);
            long fileSize = this.fileMessage.getFileInfo().getFileSize();
            if (fileSize >= 0) {
                Logger.info("FileTxTask", "fileSize is: " + fileSize);
                return true;
            }
            message = "fileSize error: " + fileSize;
        }
        Logger.error("FileTxTask", message);
        return false;
    }

    private boolean sendStartPacket(String fileName) {
        Logger.info("FileTxTask", "sendStartPacket(), dataId: " + Arrays.toString(this.dataId));
        // The START payload is built by FileData from the bare file name and the size taken from
        // the file info at construction.
        return this.sender.send(new FileTlv(FileTlv.FLAG_FILE, this.dataId, (byte) 1, FileData.assembleStartPacket(fileName, this.fileSize)), this.packetListener);
    }

    public void cancel() {
        Logger.error("FileTxTask", "file tx task cancelled handler.");
        // Only a task marked cancelled (state 1) tells the peer, with an empty subtype-4 packet.
        // It is sent with no listener, so its send result is not reported back.
        if (this.state == 1 && !this.sender.send(new FileTlv(FileTlv.FLAG_FILE, this.dataId, (byte) 4, new byte[0]), null)) {
            Logger.error("FileTxTask", "Cancel notify send to peer fail.");
        }
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (IOException e) {
                Logger.info("FileTxTask", "close inputStream fail." + e.getMessage());
            }
        }
        // Removing the entry before notifying makes any send result that arrives later find no
        // task and be dropped.
        this.tasks.remove(this.dataIdStr);
        TransferProgress progress = new TransferProgress(TransferProgress.STATUS_CANCELLED, this.fileMessage.getDataId(), this.fileSize, this.transferred);
        this.notifier.notifyState(progress, PacketHandler.KIND_UPDATE, 1);
        this.notifier.release(1);
    }

    public void addTransferred(long delta) {
        this.transferred += delta;
    }

    public boolean sendChunk(FileInputStream fileInputStream) {
        // Each call reads once into an 8192-byte buffer and sends at most one packet, so the next
        // read waits for the next send result.
        byte[] fileDataBuf = new byte[8192];
        int readCnt;
        try {
            readCnt = fileInputStream.read(fileDataBuf);
        } catch (IOException e) {
            Logger.error("FileTxTask", "inputStream.read fail." + e.getMessage());
            return false;
        }
        // read returns -1 at EOF; for an empty file this happens on the first read, so FILE_END
        // follows with no content chunk.
        if (readCnt == -1) {
            Logger.info("FileTxTask", "reach the file EOF, send FILE_END packet now.");
            return this.sender.send(new FileTlv(FileTlv.FLAG_FILE, this.dataId, (byte) 3, new byte[0]), this.packetListener);
        }
        // Only the bytes actually read are copied, so the chunk length that onChunkSent adds
        // equals the bytes read, for example 3616 for the last chunk of a 20000-byte file.
        byte[] sendData = new byte[readCnt];
        System.arraycopy(fileDataBuf, 0, sendData, 0, readCnt);
        return this.sender.send(new FileTlv(FileTlv.FLAG_FILE, this.dataId, (byte) 2, sendData), this.packetListener);
    }

    public void finish() {
        Logger.info("FileTxTask", "finish FileTxTask.");
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (IOException e) {
                Logger.info("FileTxTask", "close inputStream fail." + e.getMessage());
            }
        }
        this.tasks.remove(this.dataIdStr);
        TransferProgress progress = new TransferProgress(TransferProgress.STATUS_SUCCESS, this.fileMessage.getDataId(), this.fileSize, this.transferred);
        this.notifier.notifyState(progress, PacketHandler.KIND_UPDATE, 1);
        this.notifier.release(1);
    }

    public FileMessage getFileSession() {
        return this.fileMessage;
    }

    public FileInputStream getInputStream() {
        return this.inputStream;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public long getTransferred() {
        return this.transferred;
    }

    public boolean isMarked() {
        return this.state != 0;
    }

    public void start() {
        Logger.info("FileTxTask", "start send a file.");
        // The path is checked whole, but the peer only gets the part after the last '/'.
        String fileNameWithPath = this.fileMessage.getFileInfo().getFileName().getPath();
        if (!checkFileValid(fileNameWithPath)) {
            Logger.error("FileTxTask", "checkFileValid() fail.");
        } else {
            // lastIndexOf returns -1 when there is no '/', so the substring starts at 0 and keeps
            // the whole path; "/sdcard/a/b.txt" gives "b.txt".
            String pureFileName = SafeString.substring(fileNameWithPath, fileNameWithPath.lastIndexOf("/") + 1);
            Logger.info("FileTxTask", "pureFileName is: " + pureFileName);
            if (openInputStream(this.fileMessage.getFileInfo().getFileName())) {
                // Only a queued START packet returns early; every failing step falls through to
                // terminate, which reports STATUS_FAILURE.
                if (sendStartPacket(pureFileName)) {
                    return;
                }
                Logger.info("FileTxTask", "sendStartPacket() fail.");
            } else {
                Logger.error("FileTxTask", "openFileInputStream() fail.");
            }
        }
        terminate();
    }

    public void markCancelled() {
        this.state = 1;
    }

    public void markFinishing() {
        this.state = 3;
    }

    public void terminate() {
        Logger.info("FileTxTask", "terminated FileTxTask.");
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (IOException e) {
                Logger.info("FileTxTask", "close inputStream fail." + e.getMessage());
            }
        }
        this.tasks.remove(this.dataIdStr);
        TransferProgress progress = new TransferProgress(TransferProgress.STATUS_FAILURE, this.fileMessage.getDataId(), this.fileSize, this.transferred);
        this.notifier.notifyState(progress, PacketHandler.KIND_UPDATE, 1);
        this.notifier.release(1);
    }
}
