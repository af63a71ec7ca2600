/*
 * Builds analytics events for the nearby service and hands them to AnalyticsSender. Every report
 * except the crash report first resolves the app from a uid through AppAuthInfoManager. It fills a
 * shared base event with the kit version, device model and OS and ROM versions. It then adds the
 * app name, package and app id, and finally the fields for that event. The transfer, scan and
 * connect reports first read a uid or elapsed time from ReportTimeRecorder and skip the report
 * when it is negative, so the recording side has to run before them. Seven report methods go
 * through reportEvent, which sends a copy passed through AnalyticsEvent.encrypt and then a plain
 * copy; the Wi-Fi link and crash reports send only the plain copy.
 */
package com.huawei.hms.nearby;

import android.os.Binder;
import android.os.Build;

import com.huawei.hms.nearby.common.AppAuthInfo;

public class AnalyticsReporter {

    private static final String TAG = "NearbyHiAnalyticsUtil";

    private static final String KIT_VERSION = "5.0.4.302";

    /**
     * Read once when the class loads and reused for every event afterwards.
     */
    private static final String deviceModel = Build.MODEL;

    /**
     * Fills the fields every event shares. reportCrashInfo uses it directly because it has no app
     * to attach, and buildEvent layers the app identity on top.
     */
    private static AnalyticsEvent buildBaseEvent() {
        return new AnalyticsEvent().
                setKitVersion(KIT_VERSION).
                setHmsAppId("").
                applyDefaults().
                setDeviceModel(deviceModel).
                setSystemInfo(SystemInfoProvider.getInstance().getOsVersion(),
                        SystemInfoProvider.getInstance().getRomVersion());
    }

    /**
     * authInfo must be non-null; every caller returns early on a null lookup before reaching this.
     */
    private static AnalyticsEvent buildEvent(AppAuthInfo authInfo) {
        return buildBaseEvent()
                .setAppName(authInfo.getAppName())
                .setPackageName(authInfo.getPackageName())
                .setAppId(authInfo.getAppId());
    }

    /**
     * Reports the outcome of one data transfer for the app that registered dataId. The dataId
     * record is removed as soon as its uid is found, before the auth lookup, so it is dropped even
     * when the app turns out not to be registered. The result code is fixed at 0 and the cost time
     * at 10; the real outcome travels only in the transferResult field, sent as text (for example
     * 3 becomes "3").
     */
    public static void reportTransferResult(int transferResult, long dataId, int dataType) {
        int uid = ReportTimeRecorder.getUidByDataId(dataId);
        // A negative uid means the record gave no app for this dataId; the method returns without
        // logging.
        if (uid < 0) {
            return;
        }
        ReportTimeRecorder.removeDataId(dataId);
        AppAuthInfo authInfo = AppAuthInfoManager.getInstance().getAuthInfo(uid);
        if (authInfo == null) {
            ApiLogger.error(TAG, "cp PackageName is not register.");
            return;
        }
        reportEvent(buildEvent(authInfo)
                .setEventName("nearby.transfer.sendDataResult")
                .setResultCode(0)
                .setCostTime(10L)
                .setStartTime(System.currentTimeMillis())
                .setCallerUid(Integer.toString(uid))
                .setStatusText(StatusCode.getStatusCode(0))
                .setTransferResult(Integer.toString(transferResult))
                .setDataType(Integer.toString(dataType)));
        ApiLogger.info(TAG, "reportTransferResult() transferResult " + transferResult +
                " dataId " + dataId + " dataType " + dataType);
    }

    /**
     * Identifies the caller with Binder.getCallingUid, so it has to run while the incoming binder
     * call is being handled; outside one, Android returns this process's own uid. statusCode
     * becomes both the result code and, through StatusCode.getStatusCode, the status text.
     */
    public static void reportApiCall(int statusCode, long startApiTime, long apiTimeCost,
                                      String apiName) {
        AppAuthInfo authInfo = AppAuthInfoManager.getInstance().getAuthInfo(Binder.getCallingUid());
        if (authInfo == null) {
            // An unregistered caller is logged only at debug level here, while the transfer and
            // connect reports log it as an error.
            ApiLogger.debug(TAG, "cp PackageName is not register.");
            return;
        }
        reportEvent(buildEvent(authInfo)
                .setEventName(apiName)
                .setResultCode(statusCode)
                .setCostTime(apiTimeCost)
                .setStartTime(startApiTime)
                .setCallerUid(Integer.toString(Binder.getCallingUid()))
                .setStatusText(StatusCode.getStatusCode(statusCode)));
        ApiLogger.info(TAG, "reportApiCall() " + apiName + " result " + statusCode);
    }

    /**
     * Same as reportApiCall plus dataType. Long.toString of the int uid gives the same text as
     * Integer.toString.
     */
    public static void reportApiCallWithType(int statusCode, long startApiTime, long apiTimeCost,
                                             String apiName, int dataType) {
        AppAuthInfo authInfo = AppAuthInfoManager.getInstance().getAuthInfo(Binder.getCallingUid());
        if (authInfo == null) {
            ApiLogger.debug(TAG, "cp PackageName is not register.");
            return;
        }
        reportEvent(buildEvent(authInfo)
                .setEventName(apiName)
                .setResultCode(statusCode)
                .setCostTime(apiTimeCost)
                .setStartTime(startApiTime)
                .setCallerUid(Long.toString(Binder.getCallingUid()))
                .setStatusText(StatusCode.getStatusCode(statusCode))
                .setDataType(Integer.toString(dataType)));
        ApiLogger.info(TAG, "reportApiCall() " + apiName + " result " + statusCode + " dataType " + dataType);
    }

    /**
     * uid is both the auth lookup key and the value reported as caller uid.
     */
    public static void reportConnectResult(int uid, String apiName, int connectResult) {
        AppAuthInfo authInfo = AppAuthInfoManager.getInstance().getAuthInfo(uid);
        if (authInfo == null) {
            ApiLogger.error(TAG, "cp PackageName is not register.");
            return;
        }
        // The result code is fixed at 0; the connect outcome is carried separately as the text of
        // connectResult.
        reportEvent(buildEvent(authInfo)
                .setEventName(apiName)
                .setResultCode(0)
                .setCostTime(10L)
                .setStartTime(System.currentTimeMillis())
                .setCallerUid(Integer.toString(uid))
                .setStatusText(StatusCode.getStatusCode(0))
                .setConnectResult(Integer.toString(connectResult)));
        ApiLogger.info(TAG, "reportConnectResult() connectResult " + connectResult);
    }

    /**
     * The elapsed time is always read under uid and the fixed key nearby.discovery.startScanInfo,
     * whatever apiName is; apiName only names the event. A negative time stops the report with a
     * warning, before the auth lookup. The time and the Wi-Fi link type are sent as the scan time
     * and channel type.
     */
    public static void reportScanInfo(int uid, String apiName, String wifiLinkType) {
        long discoverTime = ReportTimeRecorder.getScanCostTime(uid, "nearby.discovery.startScanInfo");
        if (discoverTime < 0) {
            ApiLogger.warn(TAG, "discoverTime = " + discoverTime);
            return;
        }

        AppAuthInfo authInfo = AppAuthInfoManager.getInstance().getAuthInfo(uid);
        if (authInfo == null) {
            ApiLogger.debug(TAG, "cp PackageName is not register.");
            return;
        }

        reportEvent(buildEvent(authInfo)
                .setEventName(apiName)
                .setResultCode(0)
                .setCostTime(10L)
                .setStartTime(System.currentTimeMillis())
                .setCallerUid(Integer.toString(uid))
                .setStatusText(StatusCode.getStatusCode(0))
                .setScanTime(Long.toString(discoverTime))
                .setChannelType(wifiLinkType));
        ApiLogger.info(TAG, "reportScanInfo() scanTime " + discoverTime + " channelType " + wifiLinkType);
    }

    public static void reportConnectInfo(int uid, String connectKey, String apiName,
                                          String connectPolicy) {
        // The cost time is keyed by uid, connectKey and apiName. A negative value stops the
        // report before the auth lookup.
        long connectTime = ReportTimeRecorder.getConnectCostTime(uid, connectKey, apiName);
        if (connectTime < 0) {
            ApiLogger.warn(TAG, "connectCostTime=" + connectTime);
            return;
        }
        AppAuthInfo authInfo = AppAuthInfoManager.getInstance().getAuthInfo(uid);
        if (authInfo == null) {
            ApiLogger.error(TAG, "cp PackageName is not register.");
            return;
        }
        // connectPolicy and the elapsed time, as text, go into the event together through a single
        // setConnectInfo call.
        reportEvent(buildEvent(authInfo)
                .setEventName(apiName)
                .setResultCode(0)
                .setCostTime(10L)
                .setStartTime(System.currentTimeMillis())
                .setCallerUid(Integer.toString(uid))
                .setStatusText(StatusCode.getStatusCode(0))
                .setConnectInfo(connectPolicy, Long.toString(connectTime)));
        ApiLogger.info(TAG, "reportConnectInfo() connectionPolicy " + connectPolicy + " connectCostTime " + connectTime);
    }

    public static void reportTransferInfo(long dataSize, String wifiLinkType, long dataId, int dataType) {
        // The cost time is checked first, then the uid. Unlike reportTransferResult, this leaves
        // the dataId record in place, so a later reportTransferResult can still find it.
        long transferDataCostTime = ReportTimeRecorder.getTransferCostTime("nearby.transfer.sendDataInfo", dataId);
        if (transferDataCostTime < 0) {
            ApiLogger.warn(TAG, "transferDataCostTime=" + transferDataCostTime);
            return;
        }

        int uid = ReportTimeRecorder.getUidByDataId(dataId);
        if (uid < 0) {
            return;
        }

        AppAuthInfo authInfo = AppAuthInfoManager.getInstance().getAuthInfo(uid);
        if (authInfo == null) {
            ApiLogger.error(TAG, "cp PackageName is not register.");
            return;
        }
        // The event name is fixed rather than taken from a parameter. dataSize, the link type and
        // the elapsed time go in one setTransferInfo call, each as text, and dataType is added
        // after it.
        reportEvent(buildEvent(authInfo)
                .setEventName("nearby.transfer.sendDataInfo")
                .setResultCode(0)
                .setCostTime(10L)
                .setStartTime(System.currentTimeMillis())
                .setCallerUid(Integer.toString(uid))
                .setStatusText(StatusCode.getStatusCode(0))
                .setTransferInfo(Long.toString(dataSize), wifiLinkType, Long.toString(transferDataCostTime))
                .setDataType(Integer.toString(dataType)));
        ApiLogger.info(TAG, "reportTransferInfo() dataSize " + dataSize + " channelType " + wifiLinkType +
                " dataCostTime " + transferDataCostTime + " dataId " + dataId + " dataType " + dataType);
    }

    /**
     * A null result or an unregistered app ends the method silently, with no log. The app is found
     * by the result's own uid, while the caller uid field carries Binder.getCallingUid(). The
     * event goes out only in plain form, without the encrypted copy.
     */
    public static void reportWifiLinkInfo(ConnectionResult connectionResult) {
        if (connectionResult == null) {
            return;
        }
        AppAuthInfo authInfo = AppAuthInfoManager.getInstance().getAuthInfo(connectionResult.getUid());
        if (authInfo == null) {
            return;
        }
        sendEvent(buildEvent(authInfo)
                .setEventName("nearby.connection.wifiLinkInfo")
                .setResultCode(0)
                .setCostTime(10L)
                .setStartTime(System.currentTimeMillis())
                .setCallerUid(Long.toString(Binder.getCallingUid()))
                .setStatusText(StatusCode.getStatusCode(0))
                .setWifiLinkInfo(connectionResult.getLinkStatus(), connectionResult.getWifiLinkType(),
                        connectionResult.getLinkCostTime()));
        ApiLogger.info(TAG, "reportWifiLinkInfo() nearby.connection.wifiLinkInfo wifiLinkType "
                + connectionResult.getWifiLinkType());
    }

    /**
     * Sends the event twice under the same first argument to AnalyticsSender.report: first the map
     * passed through AnalyticsEvent.encrypt, then the plain map.
     */
    static void reportEvent(AnalyticsEvent event) {
        sendEncryptedEvent(event);
        sendEvent(event);
    }

    /**
     * Needs no registered app and does no auth lookup. It is built from the base event alone, with
     * no result code, cost time or status text, and is sent only in plain form. The version code
     * in the log line is a fixed literal, not read from KIT_VERSION.
     */
    public static void reportCrashInfo(String reportApi, String moduleName, String errorInfo) {
        sendEvent(buildBaseEvent()
                .setEventName(reportApi)
                .setStartTime(System.currentTimeMillis())
                .setCallerUid(Long.toString(Binder.getCallingUid()))
                .setCrashInfo(moduleName, errorInfo));
        ApiLogger.info(TAG, "reportCrashInfo() " + reportApi + " moduleName " + moduleName + " versionCode 50004302");
    }

    private static void sendEvent(AnalyticsEvent event) {
        AnalyticsSender.getInstance().report("60000", event.toMap());
    }

    private static void sendEncryptedEvent(AnalyticsEvent event) {
        AnalyticsSender.getInstance().report("60000", AnalyticsEvent.encrypt(event.toMap()));
    }
}
