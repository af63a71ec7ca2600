package com.huawei.hms.nearby;

/**
 * Listens on a TlvChannel for the frames of one Tlv type (getType()); each arrives at
 * onTlvReceived decoded into the Tlv subclass of its type where there is one (type 7: WifiShareTlv).
 */
public interface TlvListener {
    void onTlvReceived(Tlv tlv);

    byte getType();
}
