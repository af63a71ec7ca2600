package com.huawei.hms.nearby;

/**
 * The recording name of ReportTimeRecorder: its record* methods write the one store that
 * ReportTimeRecorder's get* methods read.
 */
public final class ApiCallTracker extends ReportTimeRecorder {
    private ApiCallTracker() {
    }
}
