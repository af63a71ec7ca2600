package com.huawei.hms.nearby.message;

/**
 * Options of the old messages api (Nearby.MESSAGES_API); it has none.
 */
public class MessagesOptions {
}
