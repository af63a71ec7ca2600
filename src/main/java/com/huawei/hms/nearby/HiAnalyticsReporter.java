/*
 * Lazily creates one HiAnalytics instance tagged "nearby" from the kit context and a report URL,
 * then forwards events and flush requests to it. The enabled flag gates every public call, so
 * without a context, a URL or a successful creation, all reporting silently does nothing.
 */
package com.huawei.hms.nearby;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hianalytics.process.HiAnalyticsConfig;
import com.huawei.hianalytics.process.HiAnalyticsInstance;
import com.huawei.hms.nearby.framework.internal.KitContextProvider;

import java.util.LinkedHashMap;

public final class HiAnalyticsReporter {
    private volatile boolean configured = false;
    private volatile boolean enabled = false;
    private static volatile HiAnalyticsReporter instance = null;
    private HiAnalyticsInstance analytics;

    /**
     * initialize is private and called only here, so a missing context or report URL at the first
     * getInstance leaves reporting disabled for the life of the singleton.
     */
    private HiAnalyticsReporter() {
        initialize();
    }

    private void createInstance(Context context, String reportUrl) {
        // Both configurations share the same URL and turn off serial-number and IMEI collection.
        HiAnalyticsConfig operConfig = new HiAnalyticsConfig.Builder().setCollectURL(reportUrl)
                .setEnableSN(false).setEnableImei(false).build();
        HiAnalyticsConfig maintConfig = new HiAnalyticsConfig.Builder().setCollectURL(reportUrl)
                .setEnableSN(false).setEnableImei(false).build();
        analytics = new HiAnalyticsInstance.Builder(context).setOperConf(operConfig).setMaintConf(maintConfig).create("nearby");
    }

    public static HiAnalyticsReporter getInstance() {
        if (HiAnalyticsReporter.instance == null) {
            synchronized(HiAnalyticsReporter.class) {
                if (HiAnalyticsReporter.instance == null) {
                    HiAnalyticsReporter.instance = new HiAnalyticsReporter();
                }
            }
        }

        return HiAnalyticsReporter.instance;
    }

    private synchronized void initialize() {
        if (configured) {
            return;
        }

        Context context = KitContextProvider.getContext();
        if (context == null) {
            ApiLogger.warn("HiAnalyticsBase", "Kit context is null when initHiAnalyticBase");
            return;
        }

        String reportUrl = ReportUrlProvider.getInstance().getReportUrl(context);
        if (TextUtils.isEmpty(reportUrl)) {
            ApiLogger.warn("HiAnalyticsBase", "reportUrl is null when initHiAnalyticBase");
            return;
        }

        // configured is set before creation, so a NullPointerException during creation is not
        // retried; only enabled tells whether the instance exists.
        configured = true;
        try {
            createInstance(KitContextProvider.getContext(), reportUrl);
            ApiLogger.info("HiAnalyticsBase", "Init HiAnalyticBase success");
            enabled = true;
        } catch (NullPointerException exception) {
            enabled = false;
            ApiLogger.error("HiAnalyticsBase", "Can't init HiAnalyticBase!");
        }
    }

    /**
     * Clearing only flushes pending reports; the analytics instance itself stays in place.
     */
    public void clearResources() {
        ApiLogger.info("HiAnalyticsBase", "Clearing HA resource");
        this.flushReports();
    }

    public void reportEvent(String eventName, String data) {
        if (!enabled) {
            return;
        }

        Context context = KitContextProvider.getContext();
        analytics.onEvent(context, eventName, data);
    }

    public void reportEventWithParams(String eventName, LinkedHashMap<String, String> params) {
        if (!enabled) {
            return;
        } else {
            // Parameterised events go to report type 1, the same type that flushReports flushes
            // second.
            analytics.onEvent(1, eventName, params);
        }
    }

    public void flushReports() {
        if (!enabled) {
            return;
        }

        analytics.onReport(0);
        analytics.onReport(1);
    }
}
