package com.huawei.hms.nearby;

import com.huawei.hms.nearby.message.MessagePicker;

/**
 * Which kinds of message a get's picker asks for. No picker asks for app messages of every type
 * and for no beacons.
 */
public final class MessagePickerUtil {
    private MessagePickerUtil() {
    }

    public static boolean isNeedAppMessage(MessagePicker picker) {
        return picker == null || picker.isNeed(MessagePicker.APP_MESSAGE);
    }

    public static boolean isNeedBeaconMessage(MessagePicker picker) {
        return picker != null && picker.isNeed(MessagePicker.BEACON);
    }

    public static boolean isNeedIBeacon(MessagePicker picker) {
        return picker != null && picker.isNeed(MessagePicker.IBEACON);
    }

    public static boolean isNeedEddystone(MessagePicker picker) {
        return picker != null && picker.isNeed(MessagePicker.EDDYSTONE);
    }
}
