package com.huawei.hms.nearby;

import java.util.HashMap;
import java.util.Map;

/**
 * Start times of scans, connects and sends, and the uid owning each sent data id, kept for the
 * analytics reports. NearbyEngineService records through ApiCallTracker and AnalyticsReporter
 * reads here; both names share this one store. Each cost time is read once: the read takes the
 * record away, and a missing record reads as -1.
 */
public class ReportTimeRecorder {
    private static final Map<String, Long> startTimes = new HashMap<>();
    private static final Map<Long, Integer> dataOwners = new HashMap<>();

    ReportTimeRecorder() {
    }

    private static String scanKey(int uid, String apiName) {
        return uid + "|" + apiName;
    }

    private static String connectKey(int uid, String connectKey, String apiName) {
        return uid + "|" + connectKey + "|" + apiName;
    }

    private static String dataKey(String apiName, long dataId) {
        return apiName + "|" + dataId;
    }

    private static synchronized long costTime(String key) {
        Long start = startTimes.remove(key);
        return start == null ? -1L : System.currentTimeMillis() - start;
    }

    public static synchronized void recordApiStart(int uid, String apiName, long startTime) {
        startTimes.put(scanKey(uid, apiName), startTime);
    }

    public static synchronized void recordConnectStart(int uid, String connectKey, String apiName, long startTime) {
        startTimes.put(connectKey(uid, connectKey, apiName), startTime);
    }

    public static synchronized void recordDataStart(String apiName, long dataId, long startTime) {
        startTimes.put(dataKey(apiName, dataId), startTime);
    }

    public static synchronized void recordDataOwner(long dataId, int uid) {
        dataOwners.put(dataId, uid);
    }

    public static long getScanCostTime(int uid, String apiName) {
        return costTime(scanKey(uid, apiName));
    }

    public static long getConnectCostTime(int uid, String connectKey, String apiName) {
        return costTime(connectKey(uid, connectKey, apiName));
    }

    public static long getTransferCostTime(String apiName, long dataId) {
        return costTime(dataKey(apiName, dataId));
    }

    /** -1 when no send of this data id was recorded. */
    public static synchronized int getUidByDataId(long dataId) {
        Integer uid = dataOwners.get(dataId);
        return uid == null ? -1 : uid;
    }

    public static synchronized void removeDataId(long dataId) {
        dataOwners.remove(dataId);
    }
}
