package com.huawei.hms.nearby.transfer;

/**
 * What a caller of the SDK's acceptConnection hears of the data of that connection; a caller
 * implements what it needs.
 */
public interface DataListener {
    /** Data the endpoint sent: bytes and a file once whole, a stream as soon as it starts. */
    default void onReceived(String endpointId, Data data) {
    }

    /**
     * Where a transfer with the endpoint stands: status 1 success, 2 failure, 3 in progress,
     * 4 cancelled; totalBytes is -1 for a stream.
     */
    default void onTransferUpdate(String endpointId, long dataId, int status, long totalBytes,
                                  long bytesTransferred) {
    }
}
