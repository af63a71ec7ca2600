package com.huawei.hms.nearby;

import com.huawei.hms.nearby.discovery.DiscoveryCallback;
import com.huawei.hms.nearby.discovery.ScanEndpointInfo;
import com.huawei.hms.nearby.discovery.ScanOption;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One client's discovery engine: the scanning uid, the service id it scans for, its
 * DiscoveryCallback, ScanOption and the media it scans. It hears both scans (Wi-Fi as the
 * WifiDeviceEventCallback, BLE as the ScanResultListener) and tells the callback of each endpoint
 * once per scan, until stopped; the first one found also reports the scan's time. Every
 * endpoint found is also kept, process-wide and merged across media, with how it was found (Wi-Fi
 * address and port, BLE MAC), for the connection side to pick by endpoint id.
 */
public class EngineHolder implements NstackxEventDispatcher.WifiDeviceEventCallback, ScanResultListener {
    private static final String TAG = "EngineHolder";

    /** The HiBeacon type BleAdvertiser gives Nearby advertisements, the first service data byte. */
    private static final byte NEARBY_HIBEACON_TYPE = 4;

    /** Device type flag of an endpoint found over BLE; Wi-Fi finds add 4. */
    private static final byte DEVICE_TYPE_BLE = 1;

    private static final Map<String, NearbyEndpoint> FOUND_ENDPOINTS = new ConcurrentHashMap<>();

    private final int uid;

    private final String serviceId;

    private final DiscoveryCallback callback;

    private final ScanOption scanOption;

    private final MediumType medium;

    private final Set<String> reported = new HashSet<>();

    private volatile boolean stopped;

    EngineHolder(int uid, String serviceId, DiscoveryCallback callback, ScanOption scanOption, MediumType medium) {
        this.uid = uid;
        this.serviceId = serviceId;
        this.callback = callback;
        this.scanOption = scanOption;
        this.medium = medium;
    }

    /** The endpoint found under this id by any scan, null if none was. */
    public static NearbyEndpoint getFoundEndpoint(String endpointId) {
        return FOUND_ENDPOINTS.get(endpointId);
    }

    public MediumType getMedium() {
        return medium;
    }

    @Override
    public String getServiceId() {
        return serviceId;
    }

    DiscoveryCallback getCallback() {
        return callback;
    }

    ScanOption getScanOption() {
        return scanOption;
    }

    /** No result is reported after this. */
    void stop() {
        stopped = true;
    }

    @Override
    public void onDeviceFound(String endpointId, NearbyEndpoint info) {
        report(endpointId, info, "WIFI");
    }

    /** Service data: the HiBeacon type byte, then what AdvertisingPacker packed. */
    @Override
    public void onScanResult(String address, byte[] serviceData) {
        if (serviceData.length < 2 || serviceData[0] != NEARBY_HIBEACON_TYPE) {
            return;
        }
        MessageHeader header = AdvertisingPacker.unpack(Arrays.copyOfRange(serviceData, 1, serviceData.length),
            serviceId);
        if (header == null) {
            return;
        }
        NearbyEndpoint endpoint = new NearbyEndpoint(serviceId, header.getReceiverId());
        endpoint.setBleMacAddress(address);
        endpoint.setEndpointAbility(header.getSubType());
        endpoint.setNstackxPolicy(header.getPayload().getMediums());
        endpoint.addDeviceTypeFlag(DEVICE_TYPE_BLE);
        report(header.getSenderName(), endpoint, "BLE");
    }

    @Override
    public void onScanFailed(int errorCode) {
        Logger.error(TAG, "BLE scan failed: " + errorCode);
    }

    private void report(String endpointId, NearbyEndpoint endpoint, String foundOn) {
        if (stopped || endpointId == null || endpointId.isEmpty()) {
            return;
        }
        NearbyEndpoint known = FOUND_ENDPOINTS.putIfAbsent(endpointId, endpoint);
        if (known != null) {
            synchronized (known) {
                known.copyFrom(endpoint);
            }
        }
        synchronized (reported) {
            if (!reported.add(endpointId)) {
                return;
            }
        }
        Logger.info(TAG, "[NEARBY_DISC]found " + endpoint.describe());
        callback.onFound(endpointId, new ScanEndpointInfo(serviceId, endpoint.getName()));
        AnalyticsReporter.reportScanInfo(uid, "nearby.discovery.scanInfo", foundOn);
    }
}
