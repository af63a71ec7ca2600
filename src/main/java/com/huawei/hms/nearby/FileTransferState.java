/*
 * Tracks one file receive: the task, target path, sizes, output stream and a finished flag.
 */
package com.huawei.hms.nearby;

import java.io.File;
import java.io.FileOutputStream;

public class FileTransferState {

    private FileDataMessage task;
    private String path;
    private long totalSize;
    /**
     * Only grows through addReceived, which adds without comparing against totalSize.
     */
    private long receivedSize;
    private FileOutputStream stream;
    /**
     * Starts at 0; markFinished sets it to 1, and isFinished is true for any non-zero value.
     */
    private int status;

    public FileTransferState(FileDataMessage task, String path, long totalSize, long receivedSize,
        FileOutputStream stream) {
        this.task = task;
        this.path = path;
        this.totalSize = totalSize;
        this.receivedSize = receivedSize;
        this.stream = stream;
    }

    /**
     * getStatus
     *
     * @return int
     */
    public int getStatus() {
        return status;
    }

    /**
     * addReceived
     *
     * @param len long
     */
    public void addReceived(long len) {
        receivedSize += len;
    }

    public FileDataMessage getTask() {
        return this.task;
    }

    public long getLength() {
        // Reads the size from the task, not from totalSize, so the two can differ.
        return this.task.getSize();
    }

    public FileOutputStream getStream() {
        return this.stream;
    }

    /**
     * getFile
     *
     * @return File
     */
    public File getFile() {
        return task.getFileData().getFile();
    }

    public long getTotalSize() {
        return this.totalSize;
    }

    public long getReceivedSize() {
        return this.receivedSize;
    }

    /**
     * isFinished
     *
     * @return boolean
     */
    public boolean isFinished() {
        return status != 0;
    }

    /**
     * markFinished
     */
    public void markFinished() {
        status = 1;
    }
}
