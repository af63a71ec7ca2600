package com.huawei.hms.nearby;

import java.util.ArrayDeque;

/**
 * Reuses value buffers of received Tlvs. obtain(n) gives an array of exactly n bytes, taken from
 * the released ones when one of that size is free.
 */
public class BufferPool {
    private final ArrayDeque<byte[]> free = new ArrayDeque<>();

    private final int maxBuffers;

    public BufferPool(int maxBuffers) {
        this.maxBuffers = maxBuffers;
    }

    public synchronized byte[] obtain(int size) {
        for (byte[] buffer : free) {
            if (buffer.length == size) {
                free.remove(buffer);
                return buffer;
            }
        }
        return new byte[size];
    }

    public synchronized void release(byte[] buffer) {
        if (buffer != null && free.size() < maxBuffers) {
            free.add(buffer);
        }
    }
}
