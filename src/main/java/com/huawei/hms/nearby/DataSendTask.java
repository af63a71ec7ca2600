/*
 * Runs one send on a pool thread. A non-zero status from startSend clears the engine's active flag
 * and reports task result 1 under the engine lock, while success leaves both untouched.
 */
package com.huawei.hms.nearby;

class DataSendTask implements Runnable {
    final DataTransferEngine engine;
    final FileSession request;

    DataSendTask(DataTransferEngine engine, FileSession request) {
        this.engine = engine;
        this.request = request;
    }

    @Override
    public void run() {
        int status = engine.startSend(request);
        if (status != 0) {
            synchronized(engine.lock) {
                engine.active = false;
                engine.handleTaskResult(1, false);
            }
        }

    }
}
