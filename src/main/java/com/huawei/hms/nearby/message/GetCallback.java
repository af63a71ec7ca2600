package com.huawei.hms.nearby.message;

/**
 * The callback a get may be given beside its handler; the service tells a get nothing through it.
 */
public interface GetCallback {
}
