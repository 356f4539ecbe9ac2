/*
 * Represents a one-byte address made from a one-element array, an int from 0 to 255, or a decimal
 * string. asString formats it through CJCommUtility as MediaType.ARCNET and falls back to base
 * hex.
 */
package com.callazo.green.addonsupport.bacnet.impl.mac;

import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;

import org.jetbrains.annotations.NotNull;

/**
 * A 1 byte MAC address
 */
public class MACAddressSimpleImpl extends MACAddressImpl
{
    private MACAddressSimpleImpl(byte[] bytes)
    {
        super(bytes);
    }

    public static final MACAddressSimpleImpl createFrom(byte[] bytes)
    {
        if (bytes.length != 1)
            throw new IllegalArgumentException("Must be 1 byte to make a simple address");

        return new MACAddressSimpleImpl(bytes);
    }

    public static final MACAddressSimpleImpl createFrom(int number)
    {
        if ((number < 0) || (number > 0xFF))
            throw new IllegalArgumentException("A simple address can be less than 0 or larger than 255");

        // The cast keeps the low eight bits. For example, 200 is stored as the signed byte -56,
        // and the base hex form still shows C8.
        byte[] bytes = new byte[] {(byte) number};

        return new MACAddressSimpleImpl(bytes);
    }

    public static final MACAddressSimpleImpl createFrom(String addrString)
    {
        try
        {
            // Integer.parseInt accepts only base-ten text with an optional sign. "FF" fails here,
            // while "-1" parses and is then rejected by the range check; both end as
            // IllegalArgumentException.
            return createFrom(Integer.parseInt(addrString));
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("Error parsing " + addrString + " as a single byte address", e);
        }

    }

    @Override
    @NotNull
    public String asString()
    {
        try
        {
            return CJCommUtility.createMacAddressString(bytes, MediaType.ARCNET, 0);
        }
        catch (CJException e)
        {
            return super.asString();
        }
    }
}
