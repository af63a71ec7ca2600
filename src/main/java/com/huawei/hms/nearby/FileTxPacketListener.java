/*
 * Receives the send result of each packet a FileTxTask queues and decides the task's next step. It
 * looks the task up in the shared task map by its hex data id. A marked task is cancelled, and any
 * status other than STATUS_SENT terminates the task. A sent content chunk (subtype 2) makes the
 * task read and send the next chunk, while a START (1) or FILE_END (3) packet is only logged.
 */
package com.huawei.hms.nearby;

class FileTxPacketListener extends PacketListener {
    final FileTxTask txTask;

    FileTxPacketListener(FileTxTask txTask) {
        this.txTask = txTask;
    }

    @Override
    public void onResult(Tlv tlv, int status) {
        String message;

        if (!(tlv instanceof FileTlv)) {
            Logger.error("FileTxTask", "something error!");
            return;
        }
        // A missing entry means nothing is registered under this id, as after finish, cancel or
        // terminate removed it, so the late result is dropped. Progress is then added to the
        // registered entry, not to txTask.
        FileTxTask sendingTask = this.txTask.tasks.get(this.txTask.dataIdStr);
        if (sendingTask == null) {
            Logger.info("FileTxTask", "not find txTask, dataIdStr: " + this.txTask.dataIdStr);
            return;
        } else if (sendingTask.isMarked()) {
            this.txTask.cancel();
            return;
        } else if (status != IoChannel.STATUS_SENT) {
            Logger.info("FileTxTask", "onSend(), status is not STATUS_SENT");
            this.txTask.terminate();
            return;
        } else {
            FileTlv fileTlv = (FileTlv) tlv;
            Logger.info("FileTxTask", "onSend(), mDataIdStr: " + this.txTask.dataIdStr);
            byte subType = fileTlv.getSubType();
            // Subtype 1 and 3 only pick a log message; any subtype other than 1, 2 or 3 returns
            // without logging.
            if (subType != 1) {
                if (subType == 2) {
                    this.txTask.onChunkSent(sendingTask, fileTlv);
                    return;
                } else if (subType != 3) {
                    return;
                }
                message = "FILE_END packet has sent out.";
            } else {
                message = "START packet has sent out.";
            }
        }
        Logger.info("FileTxTask", message);
    }
}
