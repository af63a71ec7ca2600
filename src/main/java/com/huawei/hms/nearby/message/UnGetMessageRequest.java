package com.huawei.hms.nearby.message;

/**
 * Stops the get of the given request; no request (null) names none.
 */
public class UnGetMessageRequest extends BaseRequest {
    private String requestId;

    public UnGetMessageRequest(GetMessageRequest request) {
        this.requestId = request == null ? null : request.getRequestId();
    }
}
