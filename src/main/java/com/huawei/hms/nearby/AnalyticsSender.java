/*
 * A stateless singleton: report forwards the event id and field map unchanged to
 * HiAnalyticsReporter's singleton, so any defaults or encryption must be applied before calling
 * it.
 */
package com.huawei.hms.nearby;

import java.util.LinkedHashMap;

/**
 * Hands analytics events to HiAnalyticsReporter.
 */
public final class AnalyticsSender {
    private static final AnalyticsSender INSTANCE = new AnalyticsSender();

    private AnalyticsSender() {
    }

    public static AnalyticsSender getInstance() {
        return INSTANCE;
    }

    public void report(String eventId, LinkedHashMap<String, String> events) {
        HiAnalyticsReporter.getInstance().reportEventWithParams(eventId, events);
    }
}
