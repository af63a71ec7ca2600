package com.huawei.hms.nearby;

import com.huawei.secure.android.common.util.SafeString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

/**
 * Sends one file as a START packet, then data chunks of up to 8192 bytes, then FILE_END. The next
 * chunk is read only after the previous one is reported sent. The task is keyed in tasks by
 * dataIdStr, and every ending path removes it.
 */
public class FileTxTask {
    private FileInputStream inputStream;
    private FileMessage fileSession;
    private FileStateNotifier notifier;
    private long transferred;
    private MessageSender sender;
    private int state;
    String dataIdStr;
    private long fileSize;
    private byte[] dataId;
    private PacketListener packetListener = new FileTxPacketListener(this);
    Map<String, FileTxTask> tasks;

    public FileTxTask(Map<String, FileTxTask> tasks, MessageSender messageSender, TransferOptions options, FileMessage fileMessage) {
        this.tasks = tasks;
        this.sender = messageSender;
        this.notifier = new FileStateNotifier(options);
        this.fileSession = fileMessage;
        this.dataId = ByteUtil.toBytes(fileMessage.getDataId());
        // The hex form of dataId is the key that the packet listener uses to look this task up in
        // tasks.
        this.dataIdStr = ByteUtil.toHexString(this.dataId);
        // The size is read once from the file info. It is reported in progress and never compared
        // with the bytes actually read.
        this.fileSize = this.fileSession.getFileInfo().getFileSize();
    }

    /**
     * Called after a chunk is sent. It counts that chunk's bytes, reports progress, then reads the
     * next chunk. For example, after three full chunks transferred is 24576. A failed send or read
     * terminates the task.
     */
    final void onChunkSent(FileTxTask task, FileTlv fileTlv) {
        StringBuilder sb = new StringBuilder();
        sb.append("incremental transferred: ");
        sb.append(fileTlv.getData().length);
        Logger.info("FileTxTask", sb.toString());
        task.addTransferred((long) fileTlv.getData().length);
        StringBuilder sb2 = new StringBuilder();
        sb2.append("total: ");
        sb2.append(task.getFileSize());
        sb2.append(", transferred: ");
        sb2.append(task.getTransferred());
        Logger.info("FileTxTask", sb2.toString());
        FileStateNotifier fileStateNotifier = this.notifier;
        TransferProgress progress = new TransferProgress(3, this.fileSession.getDataId(), task.getFileSize(), task.getTransferred());
        fileStateNotifier.notifyState(progress, (byte) 2, 1);
        if (!sendChunk(task.getInputStream())) {
            StringBuilder sb3 = new StringBuilder();
            sb3.append("sendFileContent() fail. dataIdStr: ");
            sb3.append(this.dataIdStr);
            Logger.warn("FileTxTask", sb3.toString());
            terminate();
        }
    }

    /**
     * A false return leads start to terminate the task.
     */
    private boolean openInputStream(File file) {
        try {
            this.inputStream = new FileInputStream(file);
            return true;
        } catch (FileNotFoundException notFound) {
            Logger.info("FileTxTask", "create inputStream fail.");
            FileInputStream fileInputStream = this.inputStream;
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("close inputStream fail.");
                    sb.append(e.getMessage());
                    Logger.error("FileTxTask", sb.toString());
                }
            }
            return false;
        }
    }

    private boolean checkFileValid(String path) {
        String message;
        // Paths over 256 characters are rejected. Negative sizes are rejected too, but a size of
        // zero passes.
        if (path.length() > 256) {
            StringBuilder sb = new StringBuilder();
            sb.append("fileNameLength is out of limit(512), len: ");
            sb.append(path.length());
            message = sb.toString();
        } else {
            StringBuilder sb2 = new StringBuilder();
            sb2.append("fileName is: ");
            sb2.append(path);
            Logger.info("FileTxTask", sb2.toString());
            long fileSize = this.fileSession.getFileInfo().getFileSize();
            if (fileSize >= 0) {
                StringBuilder sb3 = new StringBuilder();
                sb3.append("fileSize is: ");
                sb3.append(fileSize);
                Logger.info("FileTxTask", sb3.toString());
                return true;
            }
            StringBuilder sb4 = new StringBuilder();
            sb4.append("fileSize error: ");
            sb4.append(fileSize);
            message = sb4.toString();
        }
        Logger.error("FileTxTask", message);
        return false;
    }

    private boolean sendStartPacket(String fileName) {
        StringBuilder sb = new StringBuilder();
        sb.append("sendStartPacket(), dataId: ");
        sb.append(Arrays.toString(this.dataId));
        Logger.info("FileTxTask", sb.toString());
        // The START packet (sub-type 1) carries the bare file name and the size.
        return this.sender.send(new FileTlv((byte) 1, this.dataId, (byte) 1, FileData.assembleStartPacket(fileName, this.fileSize)), this.packetListener);
    }

    /**
     * The peer is notified only when the task is marked cancelled (state 1). That notice has no
     * listener, so nothing follows it. A finishing task (state 3) closes without notifying.
     */
    public void cancel() {
        Logger.error("FileTxTask", "file tx task cancelled handler.");
        if (this.state == 1 && !this.sender.send(new FileTlv((byte) 1, this.dataId, (byte) 4, new byte[0]), null)) {
            Logger.error("FileTxTask", "Cancel notify send to peer fail.");
        }
        FileInputStream fileInputStream = this.inputStream;
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException e) {
                StringBuilder sb = new StringBuilder();
                sb.append("close inputStream fail.");
                sb.append(e.getMessage());
                Logger.info("FileTxTask", sb.toString());
            }
        }
        this.tasks.remove(this.dataIdStr);
        FileStateNotifier fileStateNotifier = this.notifier;
        TransferProgress progress = new TransferProgress(4, this.fileSession.getDataId(), this.fileSize, this.transferred);
        fileStateNotifier.notifyState(progress, (byte) 2, 1);
        this.notifier.release(1);
    }

    public void addTransferred(long delta) {
        this.transferred += delta;
    }

    public boolean sendChunk(FileInputStream fileInputStream) {
        // At most 8192 bytes are read per call, and a short read produces a shorter chunk.
        byte[] fileDataBuf = new byte[8192];
        int readCnt;
        try {
            readCnt = fileInputStream.read(fileDataBuf);
        } catch (IOException e) {
            StringBuilder sb = new StringBuilder();
            sb.append("inputStream.read fail.");
            sb.append(e.getMessage());
            Logger.error("FileTxTask", sb.toString());
            return false;
        }
        // At end of file, FILE_END (sub-type 3) is sent with an empty value. A zero-byte file
        // reaches this on the first read.
        if (readCnt == -1) {
            Logger.info("FileTxTask", "reach the file EOF, send FILE_END packet now.");
            return this.sender.send(new FileTlv((byte) 1, this.dataId, (byte) 3, new byte[0]), this.packetListener);
        }
        // The data is copied to an exact-length array so the packet value length equals the bytes
        // read.
        byte[] sendData = new byte[readCnt];
        System.arraycopy(fileDataBuf, 0, sendData, 0, readCnt);
        return this.sender.send(new FileTlv((byte) 1, this.dataId, (byte) 2, sendData), this.packetListener);
    }

    /**
     * finish, cancel and terminate each close the stream, remove the task from tasks and release
     * the notifier. They differ in the progress status reported.
     */
    public void finish() {
        Logger.info("FileTxTask", "finish FileTxTask.");
        FileInputStream fileInputStream = this.inputStream;
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException e) {
                StringBuilder sb = new StringBuilder();
                sb.append("close inputStream fail.");
                sb.append(e.getMessage());
                Logger.info("FileTxTask", sb.toString());
            }
        }
        this.tasks.remove(this.dataIdStr);
        FileStateNotifier fileStateNotifier = this.notifier;
        TransferProgress progress = new TransferProgress(1, this.fileSession.getDataId(), this.fileSize, this.transferred);
        fileStateNotifier.notifyState(progress, (byte) 2, 1);
        this.notifier.release(1);
    }

    public FileMessage getFileSession() {
        return this.fileSession;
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

    /**
     * True once markCancelled or markFinishing has run. The packet listener then cancels instead
     * of sending more.
     */
    public boolean isMarked() {
        return this.state != 0;
    }

    public void start() {
        Logger.info("FileTxTask", "start send a file.");
        String fileNameWithPath = this.fileSession.getFileInfo().getFileName().getPath();
        String str = "FileTxTask";
        if (!checkFileValid(fileNameWithPath)) {
            Logger.error(str, "checkFileValid() fail.");
        } else {
            // Keeps the text after the last '/'. With no slash, lastIndexOf returns -1 and the
            // whole path is kept.
            String pureFileName = SafeString.substring(fileNameWithPath, fileNameWithPath.lastIndexOf("/") + 1);
            StringBuilder sb = new StringBuilder();
            sb.append("pureFileName is: ");
            sb.append(pureFileName);
            Logger.info(str, sb.toString());
            if (openInputStream(this.fileSession.getFileInfo().getFileName())) {
                if (sendStartPacket(pureFileName)) {
                    return;
                }
                Logger.info(str, "sendStartPacket() fail.");
            } else {
                Logger.error(str, "openFileInputStream() fail.");
            }
        }
        // Reached by every failed step. A successful START send returns before this point.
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
        FileInputStream fileInputStream = this.inputStream;
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException e) {
                StringBuilder sb = new StringBuilder();
                sb.append("close inputStream fail.");
                sb.append(e.getMessage());
                Logger.info("FileTxTask", sb.toString());
            }
        }
        this.tasks.remove(this.dataIdStr);
        FileStateNotifier fileStateNotifier = this.notifier;
        TransferProgress progress = new TransferProgress(2, this.fileSession.getDataId(), this.fileSize, this.transferred);
        fileStateNotifier.notifyState(progress, (byte) 2, 1);
        this.notifier.release(1);
    }
}
