/*
 * Holds what is known about one remote endpoint: identity, addresses, port, medium policy and bit
 * flags. Unknown values are marked by sentinels: null for references, -1 for the port and 0 for
 * the byte fields. copyFrom merges another endpoint by copying only values that differ from these
 * sentinels. The timestamp records the last time the name was set or updateTimestamp was called.
 */
package com.huawei.hms.nearby;

public class NearbyEndpoint implements Cloneable
{
    /**
     * Bit set of device types. addDeviceTypeFlag only adds bits, and hasDeviceTypeFlag tests them.
     */
    private byte deviceType;

    private byte endpointAbility;

    private byte flags;

    private String name;

    private Long timestamp;

    private String serviceId;

    private String ipAddress;

    private String brMacAddress;

    private String bleMacAddress;

    private int port;

    private MediumType nstackxPolicy;

    public NearbyEndpoint()
    {
        this(null, null, null, -1, null);
    }

    public NearbyEndpoint(String serviceId, String name)
    {
        this(serviceId, name, null, -1, null);
    }

    /**
     * Routing the name through setName means the timestamp is set at construction, even when name
     * is null.
     */
    public NearbyEndpoint(String serviceId, String name, String ipAddress, int port, MediumType nstackxPolicy)
    {
        this.name = null;
        this.brMacAddress = null;
        this.bleMacAddress = null;
        this.nstackxPolicy = null;
        this.timestamp = null;

        this.serviceId = serviceId;
        setName(name);
        this.ipAddress = ipAddress;
        this.port = port;
        this.nstackxPolicy = nstackxPolicy;
    }

    public String getBleMacAddress()
    {
        Logger.debug("NearbyEndpoint", "Get Ble mac, name: " + name);
        return bleMacAddress;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public void setNstackxPolicy(MediumType nstackxPolicy)
    {
        this.nstackxPolicy = nstackxPolicy;
    }

    /**
     * Merges endpoint into this one, skipping a port of -1, null references and zero bytes, so
     * they never erase known values. Device types are combined with OR rather than replaced: 0x01
     * here and 0x02 there give 0x03. Ability and flags are overwritten, and copying a name also
     * refreshes the timestamp.
     */
    public void copyFrom(NearbyEndpoint endpoint)
    {
        if(endpoint.getPort() != -1)
        {
            setPort(endpoint.getPort());
        }

        if(endpoint.getIpAddress() != null)
        {
            setIpAddress(endpoint.getIpAddress());
        }

        if(endpoint.getNstackxPolicy() != null)
        {
            setNstackxPolicy(endpoint.getNstackxPolicy());
        }

        if(endpoint.getServiceId() != null)
        {
            setServiceId(endpoint.getServiceId());
        }

        if(endpoint.getName() != null)
        {
            setName(endpoint.getName());
        }

        if(endpoint.getEndpointAbility() != 0)
        {
            setEndpointAbility(endpoint.getEndpointAbility());
        }

        if(endpoint.getBrMacAddress() != null)
        {
            setBrMacAddress(endpoint.getBrMacAddress());
        }

        if(endpoint.getBleMacAddress() != null)
        {
            setBleMacAddress(endpoint.getBleMacAddress());
        }

        if(endpoint.getDeviceType() != 0)
        {
            addDeviceTypeFlag(endpoint.getDeviceType());
        }

        if(endpoint.getFlags() != 0)
        {
            setFlags(endpoint.getFlags());
        }
    }

    public void setBleMacAddress(String bleMacAddress)
    {
        Logger.debug("NearbyEndpoint", "Set Ble mac, name: " + name);
        this.bleMacAddress = bleMacAddress;
    }

    /**
     * True when flag shares a bit with deviceType, for example flag 0x02 against deviceType 0x03.
     */
    public boolean hasDeviceTypeFlag(byte flag)
    {
        return (flag & deviceType) > 0;
    }

    public String getBrMacAddress()
    {
        Logger.debug("NearbyEndpoint", "Get Br mac, name: " + name);
        return brMacAddress;
    }

    public void addDeviceTypeFlag(byte deviceTypeFlag)
    {
        deviceType = (byte)(deviceType | deviceTypeFlag);
    }

    public void setBrMacAddress(String brMacAddress)
    {
        Logger.debug("NearbyEndpoint", "Set Br mac, name: " + name);
        this.brMacAddress = brMacAddress;
    }

    public byte getDeviceType()
    {
        return deviceType;
    }

    public void setEndpointAbility(byte endpointAbility)
    {
        this.endpointAbility = endpointAbility;
    }

    /**
     * Every name assignment, including those from the constructor and copyFrom, stamps the current
     * time.
     */
    public void setName(String name)
    {
        timestamp = System.currentTimeMillis();
        this.name = name;
    }

    /**
     * Object.clone copies each field as is, so the copy shares the same String, Long and
     * MediumType references.
     */
    @Override
    public Object clone()
        throws CloneNotSupportedException
    {
        return super.clone();
    }

    public byte getEndpointAbility()
    {
        return endpointAbility;
    }

    public void setFlags(byte flags)
    {
        this.flags = flags;
    }

    public void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    /**
     * Builds a one-line summary; reading the port through getPort also writes a debug log line.
     */
    public String describe()
    {
        return "EndpointName:" + getName()
                + " ServiceId:" + getServiceId()
                + " Timestamp:" + getTimestamp()
                + " DeviceType:" + getDeviceType()
                + " Port:" + getPort()
                + " EndpointAbility:" + getEndpointAbility()
                + " NstackxPolicy:" + getNstackxPolicy();
    }

    public void setServiceId(String serviceId)
    {
        this.serviceId = serviceId;
    }

    public String getName()
    {
        return name;
    }

    public String getIpAddress()
    {
        Logger.debug("NearbyEndpoint", "getIpAddr, name: " + name);
        return ipAddress;
    }

    public byte getFlags()
    {
        return flags;
    }

    public MediumType getNstackxPolicy()
    {
        return nstackxPolicy;
    }

    public int getPort()
    {
        Logger.debug("NearbyEndpoint", "name: " + name + ", Get port " + port);
        return port;
    }

    public String getServiceId()
    {
        return serviceId;
    }

    public Long getTimestamp()
    {
        return timestamp;
    }

    /**
     * Refreshes the timestamp without changing the name.
     */
    public void updateTimestamp()
    {
        timestamp = System.currentTimeMillis();
    }
}
