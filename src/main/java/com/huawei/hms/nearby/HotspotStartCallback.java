/*
 * The manager's reservation, reservations and callback fields are written directly. Stop and
 * failure both go through clearReservation.
 */
package com.huawei.hms.nearby;

import android.net.wifi.WifiManager;

/**
 * Takes the system's answer to WifiHotspotManager.startHotspot: keeps the reservation in the
 * manager (and its history) and tells the manager's HotspotCallback.
 */
public class HotspotStartCallback extends WifiManager.LocalOnlyHotspotCallback {
    private final WifiHotspotManager manager;

    HotspotStartCallback(WifiHotspotManager manager) {
        this.manager = manager;
    }

    @Override
    public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
        // The current reservation is stored before the callback runs, so the manager already holds
        // it when the client hears onStarted.
        manager.reservation = reservation;
        manager.reservations.add(reservation);
        Logger.info("WifiHotspotManager", "hotspot started");
        // Without a callback, the outcome is only logged.
        if (manager.callback != null) {
            manager.callback.onStarted(manager.getWifiConfiguration());
        }
    }

    @Override
    public void onStopped() {
        Logger.info("WifiHotspotManager", "hotspot stopped");
        manager.clearReservation();
    }

    @Override
    public void onFailed(int reason) {
        Logger.warn("WifiHotspotManager", "start hotspot failed " + reason);
        // The reservation is cleared before the client is told of the failure.
        manager.clearReservation();
        if (manager.callback != null) {
            manager.callback.onFailed(reason);
        }
    }
}
