package com.huawei.hms.nearby.common;

/**
 * Who a calling app is: its app id, package, api key, region, version and the SDK version it was
 * built with. The SDK clients fill it in; the engine keeps it per caller and reads it for reports.
 */
public class AppAuthInfo {

    private String appId;

    private String appName;

    private String packageName;

    private String apiKey;

    private String region;

    private String versionName;

    private String sdkVersion;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** No client sends a name, so this stays null unless a caller is given one. */
    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }
}
