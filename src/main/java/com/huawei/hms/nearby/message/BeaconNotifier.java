package com.huawei.hms.nearby.message;

/**
 * Hands a found beacon (of any of the three beacon kinds) to the get's handler as a message; the
 * picker has already chosen the kind.
 */
public class BeaconNotifier extends MessageNotifier {
    public BeaconNotifier(MessageHandler handler) {
        super(handler);
    }

    public void notifyBeaconMessage(GetMessageResponse response) {
        notifyMessage(response, null);
    }

    public void notifyIBeacon(GetMessageResponse response) {
        notifyMessage(response, null);
    }

    public void notifyEddystone(GetMessageResponse response) {
        notifyMessage(response, null);
    }
}
