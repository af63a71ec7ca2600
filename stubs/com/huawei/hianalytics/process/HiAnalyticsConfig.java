// Stand-in for the analytics client's report settings: keeps what it is given.
package com.huawei.hianalytics.process;

/**
 * Settings of one report type: where reports go and whether the device serial number and IMEI
 * are collected.
 */
public class HiAnalyticsConfig {
    private final String collectUrl;
    private final boolean enableSn;
    private final boolean enableImei;

    private HiAnalyticsConfig(Builder builder) {
        this.collectUrl = builder.collectUrl;
        this.enableSn = builder.enableSn;
        this.enableImei = builder.enableImei;
    }

    public static class Builder {
        private String collectUrl;
        private boolean enableSn;
        private boolean enableImei;

        public Builder setCollectURL(String url) {
            this.collectUrl = url;
            return this;
        }

        public Builder setEnableSN(boolean enable) {
            this.enableSn = enable;
            return this;
        }

        public Builder setEnableImei(boolean enable) {
            this.enableImei = enable;
            return this;
        }

        public HiAnalyticsConfig build() {
            return new HiAnalyticsConfig(this);
        }
    }
}
