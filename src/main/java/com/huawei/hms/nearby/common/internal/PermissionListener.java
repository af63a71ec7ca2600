package com.huawei.hms.nearby.common.internal;

import java.util.List;

/**
 * Receives the outcome of a permission request run through PermissionActivityProxy: the granted
 * and denied permissions and a status (0 when the request returned both lists, -1 otherwise).
 */
public interface PermissionListener {
    void onResult(List<String> granted, List<String> denied, int status);
}
