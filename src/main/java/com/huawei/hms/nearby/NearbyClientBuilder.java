package com.huawei.hms.nearby;

/**
 * The client settings NearbyWifiShareClient hands its base class. The client builds its own
 * connection through its delegate, so there is nothing to set.
 */
class NearbyClientBuilder {
}
