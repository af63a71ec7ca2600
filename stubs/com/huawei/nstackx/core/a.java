// Stand-in for the discovery core's found-record listener: the core calls a(record, length) for each record a scan finds.
package com.huawei.nstackx.core;

public interface a {
    void a(byte[] value, int length);
}
