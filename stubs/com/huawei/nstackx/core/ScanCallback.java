// Stand-in for the discovery core's scan callback: carries the listener the core hands each found record to.
package com.huawei.nstackx.core;

public class ScanCallback {
    private final a listener;

    public ScanCallback(a listener) {
        this.listener = listener;
    }

    void onFound(byte[] record) {
        listener.a(record, record.length);
    }
}
