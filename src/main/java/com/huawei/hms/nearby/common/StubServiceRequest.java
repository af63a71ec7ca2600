package com.huawei.hms.nearby.common;

import com.huawei.hms.nearby.message.BaseRequest;

/**
 * Asks for the service a kit version (such as 50004302) binds to.
 */
public class StubServiceRequest extends BaseRequest {
    private int kitVersion;

    public StubServiceRequest(int kitVersion) {
        this.kitVersion = kitVersion;
    }
}
