package com.huawei.hms.nearby;

/**
 * Send-completion listener for one file transfer. A sent chunk drives the next step.
 */
class FileTxPacketListener extends PacketListener {
    final FileTxTask txTask;

    FileTxPacketListener(FileTxTask txTask) {
        this.txTask = txTask;
    }

    @Override
    public void onResult(Tlv tlv, int status) {
        String str;

        if (!(tlv instanceof FileTlv)) {
            Logger.error("FileTxTask", "something error!");
            return;
        }
        // The task is looked up by id. Once finish, cancel or terminate has removed it, the chain
        // stops here.
        FileTxTask sendingTask = this.txTask.tasks.get(this.txTask.dataIdStr);
        if (sendingTask == null) {
            Logger.info("FileTxTask", "not find txTask, dataIdStr: " + this.txTask.dataIdStr);
            return;
        } else if (sendingTask.isMarked()) {
            this.txTask.cancel();
            return;
        } else if (status != 1) {
            Logger.info("FileTxTask", "onSend(), status is not STATUS_SENT");
            this.txTask.terminate();
            return;
        } else {
            FileTlv fileTlv = (FileTlv) tlv;
            Logger.info("FileTxTask", "onSend(), mDataIdStr: " + this.txTask.dataIdStr);
            byte mType = fileTlv.getSubType();
            if (mType != (byte) 1) {
                // A sent data chunk triggers reading and sending the next one.
                if (mType == (byte) 2) {
                    this.txTask.onChunkSent(sendingTask, fileTlv);
                    return;
                } else if (mType != (byte) 3) {
                    return;
                }
                str = "FILE_END packet has sent out.";
            } else {
                str = "START packet has sent out.";
            }
        }
        Logger.info("FileTxTask", str);
    }
}
