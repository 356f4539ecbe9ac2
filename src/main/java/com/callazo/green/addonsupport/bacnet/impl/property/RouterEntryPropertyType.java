/*
 * Reads and writes a BACnetRouterEntry as a sequence of context-tagged fields: network number
 * under 0, MAC address under 1, status under 2, and an optional performance index under 3.
 * Decoding and encoding walk the fields in the same fixed order, so the order of the calls is the
 * wire order.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetRouterEntry;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

public class RouterEntryPropertyType extends ComplexPropertyType<BACnetRouterEntry> {
    public static final RouterEntryPropertyType instance = new RouterEntryPropertyType();

    // use the singleton instance; don't instantiate
    private RouterEntryPropertyType() { }

    @Override
    public BACnetRouterEntry decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException {

        // The three required fields are read in tag order; each forContext call expects that tag
        // to come next.
        BACnetUnsigned nn = decoder.forContext(0).unsigned();
        BACnetOctetString ma = decoder.forContext(1).octetString();
        BACnetEnumerated status = decoder.forContext(2).enumerated();

        // Context 3 is optional. isContext checks for it, and when it is absent the three-argument
        // entry is built.
        if (decoder.isContext(3)) {
            BACnetUnsigned pi = decoder.forContext(3).unsigned();
            return new BACnetRouterEntry(nn, ma, status, pi);
        }

        return new BACnetRouterEntry(nn, ma, status);
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetRouterEntry value) throws CommException, EncodeDecodeException {

        encoder.forContext(0).unsigned(value.getNetworkNumber());
        encoder.forContext(1).octetString(value.getMacAddress());
        encoder.forContext(2).enumerated(value.getStatus());

        // The performance index is written only when present, matching the optional check in
        // decodeComplex.
        if (value.hasPerformanceIndex()) {
            encoder.forContext(3).unsigned(value.getPerformanceIndex());
        }
    }
}
