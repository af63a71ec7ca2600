// Stand-in for the Wi-Fi discovery core: in-process, it keeps the registered devices and the payloads being broadcast, and hands each scan the found records that match it.
package com.huawei.nstackx.core;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A broadcast payload is the 135-byte form WifiBroadcastInfo writes (ability 1, service id 65, name
 * 65, port 2, sub type 1, policy 1). A found record is 159 bytes: the registered device's version
 * byte and business type (little-endian) in front, the device id (5 bytes) after the service id and
 * this machine's address (16 bytes) after the name. The address is the system property
 * {@value #ADDRESS_SETTING}, loopback when unset. Records reach a scan's callback on the core's own
 * thread, as a real core's would.
 */
public final class NstackxCoreDiscover {
    public static final String ADDRESS_SETTING = "nstackx.local.address";

    private static final int PAYLOAD_LENGTH = 135;

    private static final int SERVICE_ID_LENGTH = 65;

    private static final int DEVICE_ID_LENGTH = 5;

    private static final int NAME_LENGTH = 65;

    private static final int ADDRESS_LENGTH = 16;

    private static final int RECORD_LENGTH = 159;

    private static final NstackxCoreDiscover INSTANCE = new NstackxCoreDiscover();

    private final Object lock = new Object();

    private final List<Broadcast> broadcasts = new ArrayList<>();

    private final List<Scan> scans = new ArrayList<>();

    private final ExecutorService deliverer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "nstackx-discover");
        thread.setDaemon(true);
        return thread;
    });

    private int initCount;

    private Device lastRegistered;

    private NstackxCoreDiscover() {
    }

    public static NstackxCoreDiscover getInstance() {
        return INSTANCE;
    }

    /** Each user inits once; the last deInit drops every device, broadcast and scan. */
    public int discoveryInit() {
        synchronized (lock) {
            initCount++;
            return 0;
        }
    }

    public int discoveryDeInit() {
        synchronized (lock) {
            if (initCount == 0) {
                return -1;
            }
            if (--initCount == 0) {
                broadcasts.clear();
                scans.clear();
                lastRegistered = null;
            }
            return 0;
        }
    }

    /** The device a following startBroadcasting speaks for. */
    public int discoveryRegisterDevice(String deviceId, byte version, short businessType) {
        if (deviceId == null || deviceId.isEmpty()) {
            return -1;
        }
        synchronized (lock) {
            if (initCount == 0) {
                return -1;
            }
            lastRegistered = new Device(deviceId, version, businessType);
            return 0;
        }
    }

    /** Replaces the registered device's earlier payload for the same service. */
    public int startBroadcasting(byte[] payload, int length) {
        if (payload == null || length < PAYLOAD_LENGTH || length > payload.length) {
            return -1;
        }
        List<Scan> matching = new ArrayList<>();
        Broadcast broadcast;
        synchronized (lock) {
            if (initCount == 0 || lastRegistered == null) {
                return -1;
            }
            broadcast = new Broadcast(lastRegistered, Arrays.copyOf(payload, length));
            Iterator<Broadcast> iterator = broadcasts.iterator();
            while (iterator.hasNext()) {
                Broadcast old = iterator.next();
                if (old.device.id.equals(broadcast.device.id) && old.serviceId.equals(broadcast.serviceId)) {
                    iterator.remove();
                }
            }
            broadcasts.add(broadcast);
            for (Scan scan : scans) {
                if (scan.matches(broadcast)) {
                    matching.add(scan);
                }
            }
        }
        for (Scan scan : matching) {
            deliver(scan, broadcast);
        }
        return 0;
    }

    /** Stops every broadcast of the service; -1 when there was none. */
    public int stopBroadcasting(String serviceId) {
        String hash = hashText(serviceId);
        synchronized (lock) {
            boolean removed = false;
            Iterator<Broadcast> iterator = broadcasts.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().serviceId.equals(hash)) {
                    iterator.remove();
                    removed = true;
                }
            }
            return removed ? 0 : -1;
        }
    }

    /**
     * serviceFilter is the hashed service id a broadcast must carry; mediumPolicy must share a bit
     * with the broadcast's policy (0 on either side takes any). The options are taken as given.
     */
    public int startScan(String serviceFilter, byte[] options, byte mediumPolicy, ScanCallback callback) {
        if (serviceFilter == null || callback == null) {
            return -1;
        }
        Scan scan = new Scan(serviceFilter, mediumPolicy, callback);
        List<Broadcast> matching = new ArrayList<>();
        synchronized (lock) {
            if (initCount == 0) {
                return -1;
            }
            scans.add(scan);
            for (Broadcast broadcast : broadcasts) {
                if (scan.matches(broadcast)) {
                    matching.add(broadcast);
                }
            }
        }
        for (Broadcast broadcast : matching) {
            deliver(scan, broadcast);
        }
        return 0;
    }

    /** Stops the scans for the service (given by its plain id); -1 when there was none. */
    public int stopScan(String serviceId) {
        String hash = hashText(serviceId);
        synchronized (lock) {
            boolean removed = false;
            Iterator<Scan> iterator = scans.iterator();
            while (iterator.hasNext()) {
                Scan scan = iterator.next();
                if (scan.serviceFilter.equals(hash)) {
                    scan.active = false;
                    iterator.remove();
                    removed = true;
                }
            }
            return removed ? 0 : -1;
        }
    }

    private void deliver(Scan scan, Broadcast broadcast) {
        final byte[] record = broadcast.toRecord();
        deliverer.execute(() -> {
            if (scan.active) {
                scan.callback.onFound(record);
            }
        });
    }

    /** The text form of a service id's SHA-256 (upper-case hex), as broadcasts carry it. */
    private static String hashText(String serviceId) {
        if (serviceId == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(serviceId.getBytes(StandardCharsets.ISO_8859_1));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    private static String localAddress() {
        return System.getProperty(ADDRESS_SETTING, InetAddress.getLoopbackAddress().getHostAddress());
    }

    /** NUL-terminated text at offset, at most length bytes. */
    private static String text(byte[] data, int offset, int length) {
        int end = offset;
        while (end < offset + length && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset, StandardCharsets.UTF_8);
    }

    private static void putText(String value, byte[] target, int offset, int length) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, target, offset, Math.min(bytes.length, length));
    }

    private static final class Device {
        final String id;

        final byte version;

        final short businessType;

        Device(String id, byte version, short businessType) {
            this.id = id;
            this.version = version;
            this.businessType = businessType;
        }
    }

    private static final class Broadcast {
        final Device device;

        final byte[] payload;

        final String serviceId;

        final byte policy;

        Broadcast(Device device, byte[] payload) {
            this.device = device;
            this.payload = payload;
            this.serviceId = text(payload, 1, SERVICE_ID_LENGTH);
            this.policy = payload[PAYLOAD_LENGTH - 1];
        }

        byte[] toRecord() {
            byte[] record = new byte[RECORD_LENGTH];
            int index = 0;
            record[index++] = device.version;
            record[index++] = (byte) device.businessType;
            record[index++] = (byte) (device.businessType >> 8);
            System.arraycopy(payload, 0, record, index, 1 + SERVICE_ID_LENGTH);
            index += 1 + SERVICE_ID_LENGTH;
            putText(device.id, record, index, DEVICE_ID_LENGTH);
            index += DEVICE_ID_LENGTH;
            System.arraycopy(payload, 1 + SERVICE_ID_LENGTH, record, index, NAME_LENGTH);
            index += NAME_LENGTH;
            putText(localAddress(), record, index, ADDRESS_LENGTH);
            index += ADDRESS_LENGTH;
            System.arraycopy(payload, 1 + SERVICE_ID_LENGTH + NAME_LENGTH, record, index, 4);
            return record;
        }
    }

    private static final class Scan {
        final String serviceFilter;

        final byte mediumPolicy;

        final ScanCallback callback;

        volatile boolean active = true;

        Scan(String serviceFilter, byte mediumPolicy, ScanCallback callback) {
            this.serviceFilter = serviceFilter;
            this.mediumPolicy = mediumPolicy;
            this.callback = callback;
        }

        boolean matches(Broadcast broadcast) {
            return serviceFilter.equals(broadcast.serviceId)
                && (mediumPolicy == 0 || broadcast.policy == 0 || (mediumPolicy & broadcast.policy) != 0);
        }
    }
}
