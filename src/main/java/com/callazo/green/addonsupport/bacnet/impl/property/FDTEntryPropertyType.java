/*
 * Encodes and decodes a foreign device table entry as a constructed value with three
 * context-tagged fields. Tag 0 is an octet string address, tag 1 is the time to live and tag 2 is
 * the remaining time to live, both unsigned.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetFDTEntry;
import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

public class FDTEntryPropertyType extends ComplexPropertyType<BACnetFDTEntry>
{
    public static final FDTEntryPropertyType instance = new FDTEntryPropertyType();

    private FDTEntryPropertyType()
    {
    }

    @Override
    public BACnetFDTEntry decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException
    {
        // Fields are read in tag order 0, 1, 2, the same order that encodeComplex writes them. A
        // change to one side has to be made on the other as well.
        BACnetOctetString ipaddress = decoder.forContext(0).octetString();
        BACnetUnsigned siteTimeToLive = decoder.forContext(1).unsigned();
        BACnetUnsigned remainingTimeToLive = decoder.forContext(2).unsigned();
        return new BACnetFDTEntry(ipaddress, siteTimeToLive, remainingTimeToLive);
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetFDTEntry value) throws CommException, EncodeDecodeException
    {
        // The address is written through OctetStringPropertyType, while the two times use the
        // unsigned helper of each context directly.
        encoder.forContext(0).encode(OctetStringPropertyType.instance, value.getBacnetIpAddress());
        encoder.forContext(1).unsigned(value.getTimeToLive());
        encoder.forContext(2).unsigned(value.getRemainingTimeToLive());
    }
}
