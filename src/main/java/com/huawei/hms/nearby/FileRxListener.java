/*
 * Listens for packet results and forwards only file packets with command 6 to the owning
 * FileRxTaskManager, keyed by the session id as a string. Other packets are dropped.
 */
package com.huawei.hms.nearby;

class FileRxListener extends PacketListener {
    final FileRxTaskManager owner;

    FileRxListener(FileRxTaskManager owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Tlv tlv, int status) {
        // A non-FileTlv result is logged and ignored.
        if (!(tlv instanceof FileTlv)) {
            Logger.e("FileRxTaskManager", "something error!");
            return;
        }
        FileTlv fileTlv = (FileTlv) tlv;
        if (fileTlv.getFlag() != FileTlv.FLAG_FILE) {
            return;
        }
        String sessionId = ByteUtil.bytesToString(fileTlv.getSessionId());
        if (fileTlv.getCommand() == 6) {
            this.owner.onFilePacket(sessionId, status);
        }
    }
}
