// Stand-in for the transfer core's socket helper: keeps the socket and address it is told to bind the link to.
package com.huawei.nstackx.core.util;

import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NstackxUtil {
    private static final Map<Socket, String> BOUND = new ConcurrentHashMap<>();

    private NstackxUtil() {
    }

    /**
     * Notes that the socket's link goes to the address (this host has one network, so nothing else
     * is to be chosen).
     */
    public static void a(Socket socket, String address) {
        if (socket != null && address != null) {
            BOUND.put(socket, address);
        }
    }

    /** The address the socket was told, or null. */
    public static String getAddress(Socket socket) {
        return BOUND.get(socket);
    }
}
