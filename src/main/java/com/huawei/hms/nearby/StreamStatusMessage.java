package com.huawei.hms.nearby;

/**
 * Where a stream transfer stands (see TransferProgress); a stream's total is -1.
 */
public class StreamStatusMessage extends TransferProgress {
    public StreamStatusMessage(int status, int streamId, long totalBytes, long bytesTransferred) {
        super(status, streamId, totalBytes, bytesTransferred);
    }
}
