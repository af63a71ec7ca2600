package com.huawei.hms.nearby;

/**
 * The Wi-Fi message handler's name for {@link Logger}.
 */
public class NearbyLog extends Logger {
}
