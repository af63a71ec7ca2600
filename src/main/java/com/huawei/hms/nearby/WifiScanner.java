/*
 * Starts and stops Wi-Fi discovery through NstackxCoreDiscover, using one lazily created instance.
 * startDiscover builds scan parameters from an engine record and registers the caller's listener
 * with NstackxEventDispatcher. It then initializes discovery, registers the device and starts the
 * scan. stopDiscover removes the hashed service id mapping, stops the scan, deinitializes
 * discovery and unregisters the listener. The shared scanCallback is set once, when the instance
 * is first built.
 */
package com.huawei.hms.nearby;

import com.huawei.nstackx.core.NstackxCoreDiscover;
import com.huawei.nstackx.core.ScanCallback;

public class WifiScanner {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile WifiScanner instance = null;

    private static ScanCallback scanCallback;
    private WifiScanParams scanParams;

    private WifiScanner() {
    }

    public static WifiScanner getInstance() {
        if (instance == null) {
            synchronized (WifiScanner.class) {
                if (instance == null) {
                    instance = new WifiScanner();
                    // Fetched only when the instance is first created, then shared by every scan.
                    scanCallback = WifiScanCallbacks.getCallback();
                }
            }
        }
        return instance;
    }

    /**
     * 入参: serviceId
     */
    private boolean removeServiceId(String serviceId) {
        // Uses the same 32-byte hash and text form as WifiBroadcastInfo.setServiceId, so the
        // mapping key matches the service id stored there.
        byte[] hashValue = new byte[32];
        if (!DiscoverProtocol.hashIntoBuffer(serviceId, hashValue, 32)) {
            Logger.debug("WifiScan", "removeServiceID getPartialHash failed");
            return false;
        }
        String hashServiceId = ByteUtil.bytesToString(hashValue);
        Logger.debug("WifiScan", "removeServiceID hashServiceId is." + hashServiceId + ", serviceId is " + serviceId);
        NstackxEventDispatcher.getInstance().removeServiceIdMapping(hashServiceId);
        return true;
    }

    public boolean startDiscover(MessageEngineRecord messageEngineRecord,
                                 String serviceId, NstackxEventDispatcher.WifiDeviceEventCallback callback) {
        Logger.debug("WifiScan", "Wifi startDiscover begin.");
        scanParams = new WifiScanParams();
        scanParams.setServiceId(serviceId);
        scanParams.setDiscoveryMode((byte) 0);
        scanParams.setScanPriority((byte) 1);
        scanParams.setMediumType(DiscoverProtocol.encodeMediumType(messageEngineRecord.getEngine().getMedium()));
        scanParams.setEngineId(messageEngineRecord.getEngineId());
        scanParams.setDeviceType((byte) 4);

        Logger.info("WifiScan", "[NEARBY_DISC]start WIFI Scan");
        // Registered before the native calls, and unregistered again if any of them fails.
        NstackxEventDispatcher.getInstance().registerListener(callback);

        NstackxCoreDiscover nstackxCoreDiscover = NstackxCoreDiscover.getInstance();
        // The three steps short-circuit: the first negative return skips the steps after it, and
        // the method returns false.
        if (nstackxCoreDiscover.discoveryInit() < 0 ||
                nstackxCoreDiscover.discoveryRegisterDevice(
                        scanParams.getEngineId(), (byte) 0x04, scanParams.getBusinessType()) < 0 ||
                nstackxCoreDiscover.startScan(scanParams.getScanFilter(),
                        scanParams.getScanOptions(), scanParams.getMediumType(), scanCallback) < 0) {
            NstackxEventDispatcher.getInstance().unregisterListener(callback);
            return false;
        }
        Logger.debug("WifiScan", "startDiscover end.");
        return true;
    }

    public boolean stopDiscover(String wifiServiceId,
                             NstackxEventDispatcher.WifiDeviceEventCallback callback) {
        Logger.debug("WifiScan", "stopScan begin.");
        if (wifiServiceId == null || wifiServiceId.length() == 0) {
            Logger.error("WifiScan", "stopScan serviceId is null");
            return false;
        }
        Logger.info("WifiScan", "[NEARBY_DISC]stop WIFI Scan");
        // Its boolean result is ignored; the scan is stopped regardless.
        removeServiceId(wifiServiceId);

        // Both native calls run even when the first fails; the method reports success only if both
        // return 0.
        int stopScanResult = NstackxCoreDiscover.getInstance().stopScan(wifiServiceId);
        int deInitResult = NstackxCoreDiscover.getInstance().discoveryDeInit();

        boolean success = true;
        if (stopScanResult != 0 || deInitResult != 0) {
            success = false;
        }
        NstackxEventDispatcher.getInstance().unregisterListener(callback);
        Logger.debug("WifiScan", "stopScan end.");

        return success;
    }
}
