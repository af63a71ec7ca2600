package com.huawei.hms.nearby.message;

/**
 * The old messages api (Nearby.MESSAGES); it has no calls left.
 */
public interface Messages {
}
