package com.huawei.hms.nearby;

/**
 * The SDK side's name for {@link Logger}.
 */
public class ApiLogger extends Logger {
}
