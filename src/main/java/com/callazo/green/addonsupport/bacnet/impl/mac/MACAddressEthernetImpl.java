/*
 * Wraps a six-byte address as an Ethernet address that can be built from a byte array, from six
 * separate octets, or from a string parsed by CJCommUtility with MediaType.ETHERNET. Every factory
 * goes through the private constructor, so MACAddressImpl copies the bytes and supplies equality
 * and hashing. asString formats with the same utility and media type.
 */
package com.callazo.green.addonsupport.bacnet.impl.mac;

import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;

import org.jetbrains.annotations.NotNull;

/**
 * An Ethernet address
 */
public class MACAddressEthernetImpl extends MACAddressImpl
{
    private MACAddressEthernetImpl(byte[] bytes)
    {
        super(bytes);
    }

    public static final MACAddressEthernetImpl createFrom(byte[] bytes)
    {
        // The six-octet overload cannot produce any other length, so only this array factory needs
        // the check; an empty array is rejected here too.
        if (bytes.length != 6)
            throw new IllegalArgumentException("Must be 6 bytes to make an Ethernet address");

        return new MACAddressEthernetImpl(bytes);
    }

    public static final MACAddressEthernetImpl createFrom(byte octet1,
                                                          byte octet2,
                                                          byte octet3,
                                                          byte octet4,
                                                          byte octet5,
                                                          byte octet6)
    {
        byte[] bytes = new byte[] {octet1, octet2, octet3, octet4, octet5, octet6};

        return new MACAddressEthernetImpl(bytes);
    }

    public static final MACAddressEthernetImpl createFrom(String ethAddress)
    {
        try
        {
            byte[] bytes = CJCommUtility.parseMacAddressString(ethAddress, MediaType.ETHERNET, 0);
            return new MACAddressEthernetImpl(bytes);
        }
        catch (CJException e)
        {
            // Parse failures surface as IllegalArgumentException, like the length failure above,
            // carrying the input text and the original cause.
            throw new IllegalArgumentException("Error parsing " + ethAddress + " as an Ethernet address", e);
        }

    }

    @Override
    @NotNull
    public String asString()
    {
        try
        {
            return CJCommUtility.createMacAddressString(bytes, MediaType.ETHERNET, 0);
        }
        catch (CJException e)
        {
            // If formatting fails, asString falls back to the base space-separated uppercase hex,
            // e.g. 00 1A 2B 3C 4D 5E, so the CJException never reaches the caller.
            return super.asString();
        }
    }
}
