package com.huawei.hms.nearby;

/**
 * The outcome of a bytes transfer (see TransferProgress).
 */
public class TransferResult extends TransferProgress {
    public TransferResult(int status, long messageId, long totalBytes, long bytesTransferred) {
        super(status, messageId, totalBytes, bytesTransferred);
    }
}
