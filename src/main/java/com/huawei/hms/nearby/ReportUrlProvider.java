package com.huawei.hms.nearby;

import android.content.Context;

import com.huawei.agconnect.config.AGConnectServicesConfig;

/**
 * Where the analytics reports go: the "service/analytics/collector_url" entry of the app's
 * agconnect-services.json; null when the file has none.
 */
public final class ReportUrlProvider {
    private static final ReportUrlProvider INSTANCE = new ReportUrlProvider();

    private ReportUrlProvider() {
    }

    public static ReportUrlProvider getInstance() {
        return INSTANCE;
    }

    public String getReportUrl(Context context) {
        return AGConnectServicesConfig.fromContext(context).getString("service/analytics/collector_url");
    }
}
