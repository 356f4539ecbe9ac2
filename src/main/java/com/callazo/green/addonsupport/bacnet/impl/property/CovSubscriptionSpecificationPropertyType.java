/*
 * Converts a CovSubscriptionSpecification to and from two context-tagged fields. Tag 0 holds the
 * monitored object identifier, and tag 1 holds a list of CovReference entries, each handled by
 * CovReferencePropertyType. This type is itself the list element used by
 * COVMultipleSubscriptionPropertyType, so lists nest two levels deep there.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetList;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.CovReference;
import com.callazo.green.addonsupport.bacnet.data.CovSubscriptionSpecification;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

public class CovSubscriptionSpecificationPropertyType extends ComplexPropertyType<CovSubscriptionSpecification> {

    public static final CovSubscriptionSpecificationPropertyType instance = new CovSubscriptionSpecificationPropertyType();


    @Override
    public CovSubscriptionSpecification decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException {
        final BACnetObjectIdentifier monitoredObject = decoder.forContext(0).objectId();
        // Each list element is decoded by CovReferencePropertyType inside the context 1 wrapper,
        // so an element may or may not carry its optional increment.
        final BACnetList<CovReference> covReferenceList = decoder.forContext(1).decode(ListPropertyType.instanceOf(CovReferencePropertyType.instance));
        return new CovSubscriptionSpecification(monitoredObject, covReferenceList);
    }

    @Override
    public void encodeComplex(EncodingContext encoder, CovSubscriptionSpecification value) throws CommException, EncodeDecodeException {
        encoder.forContext(0).objectId(value.getMonitoredObjectIdentifier());
        // The list is written with the same ListPropertyType wrapper used for decoding, keeping
        // the two directions symmetric.
        encoder.forContext(1).encode(ListPropertyType.instanceOf(CovReferencePropertyType.instance), value.getListOfCovReferences());
    }
}
