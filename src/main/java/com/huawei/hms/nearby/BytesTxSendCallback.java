package com.huawei.hms.nearby;

class BytesTxSendCallback extends PacketListener {
    final BytesTxTask owner;

    BytesTxSendCallback(BytesTxTask owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Tlv tlv, int status) {
        Logger.info("BytesTxTask", "BytesTxTask onSend(), status: " + status);
        // Status 1 finishes as success. Any other status is reported as failure 2.
        if (status == 1) {
            owner.finish(1);
        } else {
            owner.finish(2);
        }
    }
}
