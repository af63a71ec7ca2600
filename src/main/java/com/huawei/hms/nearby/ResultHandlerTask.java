/*
 * Runs one FileSession transfer on the engine. Only a non-zero result is acted on: it clears
 * resultActive and sends an in-progress state notification with false, both under resultLock.
 */
package com.huawei.hms.nearby;

class ResultHandlerTask implements Runnable {

    final DataTransferEngine engine;
    final FileSession task;

    ResultHandlerTask(DataTransferEngine engine, FileSession task) {
        this.engine = engine;
        this.task = task;
    }

    public void run() {
        if (engine.transfer(task) != 0) {
            synchronized (engine.resultLock) {
                engine.resultActive = false;
                engine.notifyTransferState(TransferProgress.STATUS_IN_PROGRESS, false);
            }
        }
    }
}
