package com.huawei.hms.nearby;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The chunks a stream has in flight: at most capacity of them are out at once, so a stream read
 * faster than the link carries waits in obtain. A chunk comes back with release once its send is
 * over and is used again; an array that did not come from obtain is ignored.
 */
public class ChunkBuffer {
    private final int capacity;

    private final Deque<byte[]> free = new ArrayDeque<>();

    private final Set<byte[]> inFlight = Collections.newSetFromMap(new IdentityHashMap<>());

    public ChunkBuffer(int capacity) {
        this.capacity = capacity;
    }

    /**
     * A chunk of exactly size bytes; waits while capacity chunks are out.
     */
    public synchronized byte[] obtain(int size) throws InterruptedException {
        while (inFlight.size() >= capacity) {
            wait();
        }
        byte[] chunk = free.poll();
        if (chunk == null || chunk.length != size) {
            chunk = new byte[size];
        }
        inFlight.add(chunk);
        return chunk;
    }

    public synchronized void release(byte[] chunk) {
        if (chunk != null && inFlight.remove(chunk)) {
            free.push(chunk);
            notifyAll();
        }
    }

    /**
     * Forgets every chunk, out or kept, and wakes a waiting obtain.
     */
    public synchronized void clear() {
        inFlight.clear();
        free.clear();
        notifyAll();
    }
}
