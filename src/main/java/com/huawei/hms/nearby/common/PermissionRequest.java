package com.huawei.hms.nearby.common;

import com.huawei.hms.nearby.message.BaseRequest;

import java.util.List;

/**
 * Asks which of the permissions the calling app holds.
 */
public class PermissionRequest extends BaseRequest {
    private List<String> permissions;

    public PermissionRequest(List<String> permissions) {
        this.permissions = permissions;
    }
}
