package com.huawei.hms.nearby.discovery;

/**
 * The discovery engine Nearby.getDiscoveryEngine hands out.
 */
public abstract class DiscoveryEngine {
}
