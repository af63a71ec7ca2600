/*
 * Timer task that blocks on the engine's waitLock for up to the configured wait timeout (25000 ms)
 * while a P2P connection result is pending, then reports task result 0 to the engine.
 */
package com.huawei.hms.nearby;

import java.util.TimerTask;

class P2pConnectWaitTask extends TimerTask {
    final DataTransferEngine engine;
    final FileSession request;

    P2pConnectWaitTask(DataTransferEngine engine, FileSession request) {
        this.engine = engine;
        this.request = request;
    }

    @Override
    public void run() {
        synchronized(engine.waitLock) {
            try {
                Logger.debug("DataTransferEngine", "start wait p2p connect result, timeout is " + EngineConfig.getWaitTimeoutMs());
                // p2pWaited is set after the first wait, so later runs skip waiting and report at
                // once; a notify on waitLock ends the wait early.
                if (!engine.p2pWaited) {
                    engine.waitLock.wait(EngineConfig.getWaitTimeoutMs());
                    engine.p2pWaited = true;
                }

                engine.handleTaskResult(0, false);
            } catch (IllegalStateException | IllegalArgumentException | InterruptedException exception) {
                Logger.error("DataTransferEngine", "add data failed, dataId:" + request.getDataId() + "msg:" + exception.getMessage());
            }

        }
    }
}
