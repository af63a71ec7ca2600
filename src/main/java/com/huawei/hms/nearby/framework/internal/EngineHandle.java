package com.huawei.hms.nearby.framework.internal;

/**
 * A triggered message engine as the SDK keeps it: the request id it was triggered under and the
 * engine (also the token of its delayed work).
 */
public class EngineHandle {
    private final String requestId;

    private final Object engine;

    public EngineHandle(String requestId, Object engine) {
        this.requestId = requestId;
        this.engine = engine;
    }

    public String getRequestId() {
        return requestId;
    }

    public Object getEngine() {
        return engine;
    }
}
