package com.callazo.green.comm.cmnet.protocol;

import com.callazo.green.commbase.Address;

/**
 * The address of a CMnet station: its MAC (over IP, the IP address and port bytes) plus the
 * CMnet net ID it is known by (empty when not given; "serial" for the local serial link).
 * Equality is that of the MAC, as for any {@link Address}.
 */
public class CMnetAddress extends Address
{
    private String netId;

    public CMnetAddress(String netId, byte[] mac)
    {
        this(netId, mac, null);
    }

    public CMnetAddress(String netId, byte[] mac, byte[] subnetMask)
    {
        super(mac, subnetMask);
        // A null net ID is stored as empty, so getNetId and toString never see null.
        this.netId = netId != null ? netId : "";
    }

    /**
     * Returns the CMnet net ID of the station; never null.
     */
    public String getNetId()
    {
        return netId;
    }

    public void setNetId(String netId)
    {
        this.netId = netId != null ? netId : "";
    }

    @Override
    public String toString()
    {
        // With a net ID set, the net ID and "/" come before the MAC. Without one, the MAC is shown
        // alone.
        return netId.isEmpty() ? super.toString() : netId + "/" + super.toString();
    }
}
