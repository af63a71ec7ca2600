package com.huawei.hms.nearby.message;

/**
 * A get whose messages go to a PendingIntent; the intent travels beside the request.
 */
public class GetMsgPendingIntentRequest extends BaseRequest {
}
