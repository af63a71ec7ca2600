package com.huawei.hms.nearby.transfer;

/**
 * The callback a caller hands to acceptConnect; data arriving over the accepted connection and
 * the progress of transfers reach the caller through it.
 */
public abstract class TransferCallback {
    /**
     * Data the endpoint sent: bytes and a file once whole, a stream as soon as it starts.
     */
    public void onReceived(String endpointId, Data data) {
    }

    /**
     * Where a transfer with the endpoint stands: status 1 success, 2 failure, 3 in progress,
     * 4 cancelled; totalBytes is -1 for a stream.
     */
    public void onTransferUpdate(String endpointId, long dataId, int status, long totalBytes, long bytesTransferred) {
    }
}
