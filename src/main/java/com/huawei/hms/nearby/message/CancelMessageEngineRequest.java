package com.huawei.hms.nearby.message;

/**
 * Asks the service to stop the message engine triggered under requestId.
 */
public class CancelMessageEngineRequest extends BaseRequest {
    private String requestId;

    public CancelMessageEngineRequest(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }
}
