package com.huawei.hms.nearby;

/**
 * Where one transfer stands: its status (1 success, 2 failure, 3 in progress, 4 cancelled), the
 * data id, the total size (-1 when not known, as for a stream) and the bytes transferred so far.
 * TransferResult and StreamStatusMessage are the names the bytes and stream tasks give it.
 */
public class TransferProgress {
    public static final int STATUS_SUCCESS = 1;

    public static final int STATUS_FAILURE = 2;

    public static final int STATUS_IN_PROGRESS = 3;

    public static final int STATUS_CANCELLED = 4;

    private final int status;

    private final long dataId;

    private final long totalBytes;

    private final long bytesTransferred;

    public TransferProgress(int status, long dataId, long totalBytes, long bytesTransferred) {
        this.status = status;
        this.dataId = dataId;
        this.totalBytes = totalBytes;
        this.bytesTransferred = bytesTransferred;
    }

    public int getStatus() {
        return status;
    }

    public long getDataId() {
        return dataId;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getBytesTransferred() {
        return bytesTransferred;
    }

    /**
     * True for every status but in progress.
     */
    public boolean isFinal() {
        return status != STATUS_IN_PROGRESS;
    }
}
