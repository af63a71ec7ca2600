package com.huawei.hms.nearby.wifishare;

import com.huawei.hmf.tasks.Task;

/**
 * Shares a Wi-Fi network's configuration between two devices. Each call's Task completes once the
 * call has taken effect, or fails with an ApiException carrying the status.
 */
public abstract class WifiShareEngine {
    /**
     * Starts Wi-Fi share in the part the policy names; callback hears found devices and results.
     */
    public abstract Task<Void> startWifiShare(WifiShareCallback callback, WifiSharePolicy policy);

    /**
     * Sharing side: shares the network this device is connected to with a found device.
     *
     * @param endpointId the endpoint id onFound gave for that device
     */
    public abstract Task<Void> shareWifiConfig(String endpointId);

    public abstract Task<Void> stopWifiShare();
}
