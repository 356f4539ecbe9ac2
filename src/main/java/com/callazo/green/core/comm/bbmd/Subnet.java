package com.callazo.green.core.comm.bbmd;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * An IP subnet address (the device address masked with its subnet mask), usable as a map key:
 * two subnets are equal when their bytes are. Ordered like {@link BBMDSetup#compareSubnet}.
 */
public class Subnet implements Comparable<Subnet>
{
    private final byte[] address;

    public Subnet(byte[] address)
    {
        // Copies the bytes and turns null into an empty array, so the key cannot change under a
        // map.
        this.address = address == null ? new byte[0] : address.clone();
    }

    public byte[] getAddress()
    {
        // Returns a copy so callers cannot change the hash of a stored key.
        return address.clone();
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Subnet && Arrays.equals(address, ((Subnet) o).address);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(address);
    }

    @Override
    public int compareTo(Subnet other)
    {
        return BBMDSetup.compareSubnet(address, other.address);
    }

    @Override
    public String toString()
    {
        try
        {
            return InetAddress.getByAddress(address).getHostAddress();
        }
        catch (UnknownHostException e)
        {
            // getByAddress accepts only 4 or 16 bytes; any other length, empty included, is
            // printed as a byte list.
            return Arrays.toString(address);
        }
    }
}
