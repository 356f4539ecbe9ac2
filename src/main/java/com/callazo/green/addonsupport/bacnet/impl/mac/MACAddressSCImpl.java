/*
 * Represents a six-byte SC VMAC address that is built only from a length-checked byte array and
 * formatted by CJCommUtility with MediaType.BACNET_SC, falling back to base hex.
 * MACAddressImpl.create never returns this type, so callers must use createFrom to get one.
 */
package com.callazo.green.addonsupport.bacnet.impl.mac;

import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;

import org.jetbrains.annotations.NotNull;

public class MACAddressSCImpl extends MACAddressImpl
{

    private MACAddressSCImpl(byte[] bytes)
    {
        super(bytes);
    }

    public static MACAddressSCImpl createFrom(byte[] scVmacAddress)
    {
        if (scVmacAddress.length != 6)
            throw new IllegalArgumentException("SC VMAC adress must be 6 bytes");
        return new MACAddressSCImpl(scVmacAddress);
    }

    @NotNull
    @Override
    public String asString()
    {
        try
        {
            return CJCommUtility.createMacAddressString(bytes, MediaType.BACNET_SC, 0);
        }
        catch (CJException e)
        {
            return super.asString();
        }
    }
}
