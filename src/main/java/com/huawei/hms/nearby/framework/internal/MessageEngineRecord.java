package com.huawei.hms.nearby.framework.internal;

/**
 * The SDK's record of a message engine it asked to trigger: 0 asked, 1 triggered. (Not the
 * engine service's com.huawei.hms.nearby.MessageEngineRecord, which pairs an id with an
 * EngineHolder.)
 */
public class MessageEngineRecord extends EngineHandle {
    private int status;

    public MessageEngineRecord(String requestId, Object engine) {
        super(requestId, engine);
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
