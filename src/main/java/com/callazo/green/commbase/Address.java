package com.callazo.green.commbase;

import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;

import java.util.Arrays;

/**
 * A data link (MAC) address, with the subnet mask of an IP address where there is one. Two
 * addresses are equal when their MAC bytes are; protocol addresses (BACnet, CMnet, ...) extend
 * this class with their own parts.
 */
public class Address implements Cloneable
{
    /**
     * Stored as given, not copied; changing the array later changes this address and its hash
     * code.
     */
    private byte[] macAddress;
    private byte[] subnet;

    public Address()
    {
        this(null, null);
    }

    /**
     * @param macAddress the raw MAC address (an IP address carries its port in the last 2 bytes)
     * @param subnet the subnet mask, or null
     */
    public Address(byte[] macAddress, byte[] subnet)
    {
        this.macAddress = macAddress;
        this.subnet = subnet;
    }

    public byte[] getMacAddress() { return macAddress; }

    public void setMacAddress(byte[] macAddress) { this.macAddress = macAddress; }

    public byte[] getSubnet() { return subnet; }

    public void setSubnet(byte[] subnet) { this.subnet = subnet; }

    /**
     * @return the subnet broadcast address as dotted text (ip | ~mask) for an IPv4 MAC address
     *         (4 bytes, or 6 with the port), else the subnet bytes as text; "" if there is none
     */
    public String getSubnetString()
    {
        // Without a mask there is nothing to show, whatever the MAC address is.
        if (subnet == null)
            return "";
        if (macAddress != null && (macAddress.length == 4 || macAddress.length == 6) && subnet.length == 4)
        {
            byte[] broadcast = new byte[4];
            for (int i = 0; i < 4; i++)
                broadcast[i] = (byte) (macAddress[i] | ~subnet[i]);
            return CJCommUtility.createIPAddressString(broadcast);
        }
        return CJCommUtility.createIPAddressString(subnet);
    }

    /**
     * @return the length of the MAC address, 0 if there is none
     */
    public int getLen()
    {
        return macAddress == null ? 0 : macAddress.length;
    }

    public boolean isMacComponentEqual(Address other)
    {
        return other != null && isMacComponentEqual(other.macAddress);
    }

    public boolean isMacComponentEqual(byte[] mac)
    {
        return Arrays.equals(macAddress, mac);
    }

    /**
     * Only the MAC bytes count. The subnet and the parts a subclass adds are ignored, so hashCode
     * must stay on the same bytes.
     */
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (!(obj instanceof Address)) return false;
        return isMacComponentEqual((Address) obj);
    }

    public int hashCode()
    {
        return Arrays.hashCode(macAddress);
    }

    public Object clone()
    {
        try
        {
            Address copy = (Address) super.clone();
            // The arrays are copied so that changing the copy's bytes leaves this address as it
            // is.
            if (macAddress != null) copy.macAddress = macAddress.clone();
            if (subnet != null) copy.subnet = subnet.clone();
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError(e);
        }
    }

    /**
     * The MAC address as text in the form of the given media type, e.g. "10.0.0.5:47808".
     */
    public String toString(MediaType type)
    {
        if (macAddress == null) return "";
        try
        {
            return CJCommUtility.createMacAddressString(macAddress, type, 0);
        }
        catch (CJException e)
        {
            // If the media type cannot format these bytes, the raw byte text is returned instead.
            return CJIO.byteArrayToString(macAddress);
        }
    }

    public String toString()
    {
        return toString(MediaType.UNKNOWN);
    }
}
