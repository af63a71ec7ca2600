package com.huawei.hms.nearby.common.internal;

import java.util.List;

/**
 * The answer to NearbyApi.queryDevices: of the names asked about, the permissions the app holds
 * and those it lacks.
 */
public class QueryResult {
    private List<String> granted;

    private List<String> denied;

    public List<String> getGranted() {
        return granted;
    }

    public List<String> getDenied() {
        return denied;
    }
}
