/*
 * Gives the file task its own names for PacketHandler: notifyState calls send, and release calls
 * setStatus for the data type.
 */
package com.huawei.hms.nearby;

/**
 * The file task's name for PacketHandler.
 */
public class FileStateNotifier extends PacketHandler {
    public FileStateNotifier(TransferOptions options) {
        super(options);
    }

    public void notifyState(TransferProgress progress, byte kind, int dataType) {
        send(progress, kind, dataType);
    }

    public void release(int dataType) {
        setStatus(dataType);
    }
}
