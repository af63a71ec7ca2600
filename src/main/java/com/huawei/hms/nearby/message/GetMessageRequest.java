package com.huawei.hms.nearby.message;

import java.util.UUID;

/**
 * A get: its id (an unget names it) and its picker.
 */
public class GetMessageRequest extends BaseRequest {
    private String requestId = UUID.randomUUID().toString();

    private MessagePicker picker;

    public GetMessageRequest(MessagePicker picker) {
        this.picker = picker;
    }

    public String getRequestId() {
        return requestId;
    }

    public MessagePicker getPicker() {
        return picker;
    }
}
