package com.huawei.hms.nearby.message;

/**
 * Asks the service to start the message engine of requestId. The callback (the engine that asks)
 * stays on this side: it keys the SDK's record of the engine.
 */
public class TriggerMessageEngineRequest extends BaseRequest {
    private String requestId;

    private transient Object callback;

    public TriggerMessageEngineRequest(String requestId, Object callback) {
        this.requestId = requestId;
        this.callback = callback;
    }

    public Object getCallback() {
        return callback;
    }
}
