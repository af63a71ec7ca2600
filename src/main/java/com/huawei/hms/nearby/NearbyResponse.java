package com.huawei.hms.nearby;

/**
 * The client object the hosting service hands to a call's answer (first type argument of the
 * ApiCalls). No call reads it; the in-process service gives none.
 */
public class NearbyResponse {
}
