/*
 * Encodes a BACnetVmacEntry as two octet strings: the virtual MAC address under context tag 0,
 * followed by the native MAC address under tag 1. Both methods handle the fields in that same
 * order, and decoding expects tag 0 to come first.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetVmacEntry;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

public class VmacEntryPropertyType extends ComplexPropertyType<BACnetVmacEntry>
{
    public static final VmacEntryPropertyType instance = new VmacEntryPropertyType();

    @Override
    public BACnetVmacEntry decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException
    {
        BACnetOctetString virtualMacAddress = decoder.forContext(0).octetString();
        BACnetOctetString nativeMacAddress = decoder.forContext(1).octetString();
        return new BACnetVmacEntry(virtualMacAddress, nativeMacAddress);
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetVmacEntry value) throws CommException, EncodeDecodeException
    {
        encoder.forContext(0).octetString(value.getVirtualMacAddress());
        encoder.forContext(1).octetString(value.getNativeMacAddress());
    }
}
