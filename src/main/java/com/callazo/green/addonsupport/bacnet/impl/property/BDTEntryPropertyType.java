/*
 * Converts a BACnetBDTEntry to and from a sequence of context-tagged fields. Tag 0 carries the
 * BBMD address through HostNPortPropertyType, and an optional tag 1 carries the broadcast mask as
 * an octet string. Both methods handle the fields in the same order, so the mask is written and
 * read only after the address.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetBDTEntry;
import com.callazo.green.addonsupport.bacnet.data.BACnetHostNPort;
import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

public class BDTEntryPropertyType extends ComplexPropertyType<BACnetBDTEntry> {

    public static final BDTEntryPropertyType instance = new BDTEntryPropertyType();

    private BDTEntryPropertyType() {
    }

    @Override
    public BACnetBDTEntry decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException {
        BACnetHostNPort bbmdAddress = decoder.forContext(0).decode(HostNPortPropertyType.instance);
        // The mask is optional: if the next item is not tagged context 1, the entry is built from
        // the address alone.
        if (decoder.isContext(1)) {
            BACnetOctetString broadcastMask = decoder.forContext(1).decode(OctetStringPropertyType.instance);
            return new BACnetBDTEntry(bbmdAddress, broadcastMask);
        } else {
            return new BACnetBDTEntry(bbmdAddress);
        }
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetBDTEntry value) throws CommException, EncodeDecodeException {
        encoder.forContext(0).encode(HostNPortPropertyType.instance, value.getBbmdAddress());
        // The mask is left out entirely when absent, which is what the decoder's context 1 check
        // relies on.
        if (value.hasBroadcastMask()) {
            encoder.forContext(1).encode(OctetStringPropertyType.instance, value.getBroadcastMask());
        }
    }
}
