/*
 * Converts a CovReference to and from three context-tagged fields: a property reference under tag
 * 0, an optional real COV increment under tag 1 and a timestamped flag under tag 2. Decode and
 * encode keep the same order, so the optional field sits between two mandatory ones.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyReference;
import com.callazo.green.addonsupport.bacnet.data.BACnetReal;
import com.callazo.green.addonsupport.bacnet.data.CovReference;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

public class CovReferencePropertyType extends ComplexPropertyType<CovReference> {

    public static final CovReferencePropertyType instance = new CovReferencePropertyType();

    @Override
    public CovReference decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException {
        final BACnetPropertyReference propertyReference = decoder.forContext(0).decode(BACnetPropertyTypes.propertyReference);
        // Stays null when tag 1 is absent, so CovReference receives null for a missing increment.
        BACnetReal covIncrement = null;
        if (decoder.isContext(1)) {
            covIncrement = decoder.forContext(1).real();
        }
        // Tag 2 is read unconditionally, whether or not the increment was present.
        final BACnetBoolean timestamped = decoder.forContext(2).bool();

        return new CovReference(propertyReference, covIncrement, timestamped);
    }

    @Override
    public void encodeComplex(EncodingContext encoder, CovReference value) throws CommException, EncodeDecodeException {
        encoder.forContext(0).encode(BACnetPropertyTypes.propertyReference, value.getMonitoredProperty());
        // An absent increment writes nothing at all, which makes decodeComplex's context 1 check
        // skip straight to tag 2.
        if (value.hasCovIncrement()) {
            encoder.forContext(1).real(value.getCovIncrement());
        }
        encoder.forContext(2).bool(value.getTimestamped());
    }
}
