/*
 * Starts and stops a local-only Wi-Fi hotspot through WifiManager on Android O and later. It keeps
 * the current reservation so the hotspot can be stopped and its configuration read. startHotspot
 * stores the callback and passes a HotspotStartCallback built on this manager to the system; this
 * class only reads the reservation field or clears it to null. Below O, each method only logs a
 * warning, and stopHotspot and getWifiConfiguration return false and null.
 */
package com.huawei.hms.nearby;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class WifiHotspotManager {
    /**
     * 打开热点的回调
     */
    HotspotCallback callback;

    /**
     * 热点的预订
     */
    WifiManager.LocalOnlyHotspotReservation reservation;

    /**
     * 保存以往的热点预订
     */
    List<WifiManager.LocalOnlyHotspotReservation> reservations = new ArrayList<>();

    /**
     * 构造函数
     *
     * @param wifiManager 当前的WifiManager
     */
    WifiHotspotManager(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    private WifiManager wifiManager;

    /**
     * 开启wifi热点
     *
     * @param hotspotCallback 打开热点的回调
     * {@link HotspotCallback}
     */
    public void startHotspot(HotspotCallback hotspotCallback) {
        // The callback is stored even below O, where no start is attempted and nothing in this
        // method invokes it.
        this.callback = hotspotCallback;
        // new Handler() binds the start callbacks to the calling thread's Looper, so startHotspot
        // must be called from a thread that has one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 开启热点
            wifiManager.startLocalOnlyHotspot(new HotspotStartCallback(this), new Handler());
        } else {
            Logger.warn("WifiHotspotManager", "Need >= O VERSION, start hotspot failed");
        }
    }

    /**
     * 关闭wifi热点
     *
     * @return 是否成功
     */
    public boolean stopHotspot() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Closing the reservation does not clear the field. Until clearReservation runs, later
            // calls still see the closed reservation.
            if (reservation != null) {
                reservation.close();
                return true;
            } else {
                Logger.error("WifiHotspotManager", "Reservation is null, turn off hotspot failed");
            }
        } else {
            Logger.warn("WifiHotspotManager", "Need >= O VERSION, get wifi config failed");
        }
        return false;
    }

    /**
     * 获取WifiConfiguration
     *
     * @return WifiConfiguration热点基础信息 {@link WifiConfiguration}
     */
    public WifiConfiguration getWifiConfiguration() {
        // Returns null before any reservation is present and on pre-O devices. Callers must handle
        // both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (reservation != null) {
                return reservation.getWifiConfiguration();
            } else {
                Logger.warn("WifiHotspotManager", "Reservation is null, get wifi config failed");
                return null;
            }
        } else {
            Logger.warn("WifiHotspotManager", "Need >= O VERSION, get wifi config failed");
        }
        return null;
    }

    /**
     * Drops the current reservation. The history list is emptied only once it holds more than
     * NearbyConfig.getMaxReservations() entries; for example, with a limit of 5 it is kept at 5
     * entries and cleared at 6. This method never adds to the list.
     */
    public void clearReservation() {
        reservation = null;
        if (reservations.size() > NearbyConfig.getMaxReservations()) {
            reservations.clear();
        }
    }
}
