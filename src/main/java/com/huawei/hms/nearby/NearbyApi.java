/*
 * Declares the asynchronous calls for Wi-Fi share results and status, device queries, plus a
 * synchronous read of app auth info.
 */
package com.huawei.hms.nearby;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.nearby.common.AppAuthInfo;
import com.huawei.hms.nearby.common.internal.QueryResult;
import com.huawei.hms.nearby.wifishare.ShareStatus;

import java.util.List;

/**
 * NearbyApi
 */
public interface NearbyApi {
    Task<WifiShareResult> getWifiResult();

    Task<ShareStatus> getShareStatus();

    AppAuthInfo getAuthInfo();

    Task<QueryResult> queryDevices(List<String> ids);
}
