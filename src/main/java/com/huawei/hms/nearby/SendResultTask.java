/*
 * Runs one FileSession send on the engine and decides from the result code whether the task stays
 * in sendTasks.
 */
package com.huawei.hms.nearby;

class SendResultTask implements Runnable {

    final DataTransferEngine engine;
    final FileSession task;

    SendResultTask(DataTransferEngine engine, FileSession task) {
        this.engine = engine;
        this.task = task;
    }

    public void run() {
        int sendResult = engine.transfer(task);
        if (sendResult != 0) {
            synchronized (engine.sendLock) {
                // The two codes the log calls EAGAIN and NOT_CONNECTED keep the task in sendTasks,
                // set sendWaiting and clear currentSendTask so the task can be picked up again.
                // Any other non-zero result reports failure and drops the task.
                if ((sendResult == 8013) ||
                        (sendResult == DataTransferEngine.STATUS_NOT_CONNECTED)) {
                    engine.sendWaiting = true;
                    Logger.info("DataTransferEngine", "EAGAIN or NOT_CONNECTED, waiting...");
                    engine.currentSendTask = null;
                } else {
                    engine.sendWaiting = false;
                    engine.notifyTransferState(TransferProgress.STATUS_FAILURE, false);
                    engine.sendTasks.remove(task);
                }
            }
        } else {
            // Success removes the task without taking sendLock.
            engine.sendTasks.remove(task);
        }
    }
}
