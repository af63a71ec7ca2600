package com.huawei.hms.nearby.common.internal;

/**
 * Another name of QueryResult: what a permission request gives.
 */
public class PermissionResult extends QueryResult {
}
