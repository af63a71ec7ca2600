// Stand-in for the analytics client: keeps the events it is given and empties them on onReport.
package com.huawei.hianalytics.process;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An analytics instance under a tag. Events are kept per report type (0 operation, 1
 * maintenance) until onReport of that type hands them off, which here empties the list: nothing
 * leaves the process.
 */
public class HiAnalyticsInstance {
    private static final Map<String, HiAnalyticsInstance> INSTANCES = new ConcurrentHashMap<>();

    private final Map<Integer, List<Event>> events = new ConcurrentHashMap<>();

    private HiAnalyticsInstance() {
    }

    /** The instance created last under the tag, or null. */
    public static HiAnalyticsInstance getInstanceByTag(String tag) {
        return INSTANCES.get(tag);
    }

    private void keep(int type, String eventId, LinkedHashMap<String, String> params) {
        List<Event> list = events.computeIfAbsent(type, key -> new ArrayList<>());
        synchronized (list) {
            list.add(new Event(eventId, params));
        }
    }

    /** A plain event with a text body, kept as an operation event under the key "data". */
    public void onEvent(Context context, String eventId, String data) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("data", data);
        keep(0, eventId, params);
    }

    public void onEvent(int type, String eventId, LinkedHashMap<String, String> params) {
        keep(type, eventId, new LinkedHashMap<>(params));
    }

    public void onReport(int type) {
        List<Event> list = events.get(type);
        if (list != null) {
            synchronized (list) {
                list.clear();
            }
        }
    }

    /** A copy of the events of the type not yet reported. */
    public List<Event> getEvents(int type) {
        List<Event> list = events.get(type);
        if (list == null) {
            return new ArrayList<>();
        }
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    public static final class Event {
        public final String eventId;
        public final LinkedHashMap<String, String> params;

        Event(String eventId, LinkedHashMap<String, String> params) {
            this.eventId = eventId;
            this.params = params;
        }
    }

    public static class Builder {
        private final Context context;
        private HiAnalyticsConfig operConfig;
        private HiAnalyticsConfig maintConfig;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setOperConf(HiAnalyticsConfig config) {
            this.operConfig = config;
            return this;
        }

        public Builder setMaintConf(HiAnalyticsConfig config) {
            this.maintConfig = config;
            return this;
        }

        /** Needs a context, as the client does; a missing one throws NullPointerException. */
        public HiAnalyticsInstance create(String tag) {
            if (context == null) {
                throw new NullPointerException("context is null");
            }
            HiAnalyticsInstance instance = new HiAnalyticsInstance();
            INSTANCES.put(tag, instance);
            return instance;
        }
    }
}
