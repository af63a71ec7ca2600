/*
 * Starts and stops Wi-Fi advertising through the NstackxCoreDiscover singleton. startAdvertising
 * copies fields of a MessageHeader into a WifiBroadcastInfo packet, then initialises discovery,
 * registers the device and broadcasts the packet bytes. stopBroadcasting stops by service id and
 * deinitialises discovery.
 */
package com.huawei.hms.nearby;

import android.content.Context;

import com.huawei.nstackx.core.NstackxCoreDiscover;

public class WifiBroadcaster {
    private static volatile WifiBroadcaster instance = null;
    private Context context = null;
    private WifiBroadcastInfo broadcastPacket;

    private WifiBroadcaster(Context context) {
        this.context = context;
    }

    public static WifiBroadcaster getInstance() {
        if (instance == null) {
            synchronized(WifiBroadcaster.class) {
                if (instance == null) {
                    // The context is read from AppContextHolder only once, at the first
                    // getInstance, so it must be set before then.
                    instance = new WifiBroadcaster(AppContextHolder.getContext());
                }
            }
        }

        return instance;
    }

    public boolean startAdvertising(MessageHeader header, int port) {
        Logger.debug("WifiBroadcasting", "Wifi startAdvertising begin.");
        Logger.debug("WifiBroadcasting", "startAdvertising port is " + port);

        // Header fields are mapped by position, not by name: sender name becomes the endpoint id,
        // receiver id the endpoint name, sender id the service id, sub-type the ability, and type
        // the sub-type.
        this.broadcastPacket = new WifiBroadcastInfo();
        this.broadcastPacket.setEndpointId(header.getSenderName());
        this.broadcastPacket.setExtraFlag((byte)0);
        // Version 4 is written into the packet and is also passed to discoveryRegisterDevice
        // below.
        this.broadcastPacket.setVersion((byte)4);
        this.broadcastPacket.setEndpointName(header.getReceiverId());
        this.broadcastPacket.setServiceId(header.getSenderId());
        this.broadcastPacket.setAbility(header.getSubType());
        this.broadcastPacket.setPort(port);
        this.broadcastPacket.setSubType(header.getType());
        this.broadcastPacket.setPolicy(DiscoverProtocol.encodeMediumType(header.getPayload().getMediums()));
        Logger.info("WifiBroadcasting", "[NEARBY_DISC]start WIFI adv");

        NstackxCoreDiscover discover = NstackxCoreDiscover.getInstance();
        // The three discovery calls short-circuit in order; the first negative result returns
        // false and skips the later steps.
        if (discover.discoveryInit() >= 0
                && discover.discoveryRegisterDevice(this.broadcastPacket.getEndpointId(), (byte)4, this.broadcastPacket.getBusinessType()) >= 0
                && discover.startBroadcasting(this.broadcastPacket.convertToByteArray(), this.broadcastPacket.getLength()) >= 0) {
            Logger.debug("WifiBroadcasting", "startAdvertising end." + this.broadcastPacket.getLength());
            return true;
        }

        return false;
    }

    public boolean stopBroadcasting(String serviceId) {
        Logger.debug("WifiBroadcasting", "stopBroadcasting begin.");
        if (serviceId != null && serviceId.length() != 0) {
            Logger.info("WifiBroadcasting", "[NEARBY_DISC]stop WIFI adv");
            int stopResult = NstackxCoreDiscover.getInstance().stopBroadcasting(serviceId);
            // Deinit runs even when stopBroadcasting failed, and success needs both calls to
            // return exactly 0.
            int deinitResult = NstackxCoreDiscover.getInstance().discoveryDeInit();
            boolean res = stopResult == 0 && deinitResult == 0;
            Logger.debug("WifiBroadcasting", "stopBroadcasting end.");
            return res;
        } else {
            Logger.error("WifiBroadcasting", "stopBroadcasting serviceId is null");
            return false;
        }
    }
}
