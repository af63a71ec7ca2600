package com.huawei.hms.nearby;

/**
 * Another name of NearbyResponse, used by GetMsgPendingIntentTaskApiCall.
 */
public class ApiResponse extends NearbyResponse {
}
