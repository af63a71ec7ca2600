package com.huawei.hms.nearby;

/**
 * The name the bytes task knows a TlvChannel by.
 */
public class Channel extends TlvChannel {
    public Channel(IoChannel ioChannel, int bufferSize) {
        super(ioChannel, bufferSize);
    }
}
