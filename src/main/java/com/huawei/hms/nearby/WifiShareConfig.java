/*
 * Mutable SSID and password pair for Wi-Fi sharing. The password can be set to null after use, as
 * WifiShareStateMachine.connectNetwork does.
 */
package com.huawei.hms.nearby;

/**
 * WiFi共享配置
 */
public class WifiShareConfig {
    /**
     * 无线网络SSID
     */
    private String ssid;

    /**
     * 无线网络密码
     */
    private String password;

    /**
     * 构造函数
     *
     * @param ssid     无线网络SSID
     * @param password 无线网络密码
     */
    public WifiShareConfig(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }
}
