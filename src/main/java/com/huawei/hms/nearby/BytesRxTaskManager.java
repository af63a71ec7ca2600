/*
 * Handles incoming byte payloads. Each accepted value is parsed into a FileDataMessage, handed to
 * a PacketHandler on the transport, and acknowledged through the same handler.
 */
package com.huawei.hms.nearby;

public class BytesRxTaskManager {
    private PacketHandler packetReceiver;

    public BytesRxTaskManager(PacketTransport packetTransport) {
        packetReceiver = new PacketHandler(packetTransport);
    }

    public void onReceiveBytes(long messageId, byte[] value, byte flag) {
        // Only flag 1 is accepted; any other flag is logged and the value is neither parsed nor
        // acknowledged.
        if (flag != 1) {
            Logger.error("BytesRxTaskManager", "onReceiveDataBytes(), error statusFlag: " + flag);
            return;
        }
        // 解析数据消息
        FileDataMessage fileDataMessageOp = FileDataMessage.parse(value, messageId);
        packetReceiver.receive(fileDataMessageOp);
        // 发送回复消息
        TransferResult fileRequestResponseMessage =
            new TransferResult(flag, fileDataMessageOp.getMessageId(), value.length, value.length);
        packetReceiver.send(fileRequestResponseMessage, PacketHandler.KIND_UPDATE, 2);
    }

    public void reset() {
    }
}
