/*
 * Reads and writes an object-property reference as a sequence of context-tagged fields. The object
 * identifier is under context 0 and the property identifier under context 1; both are always
 * present. An optional array index follows under context 2. Decode and encode visit the fields in
 * the same order, and each field is delegated to the matching type from BACnetPropertyTypes.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectPropertyReference;
import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.Decoder;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.Encoder;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;

import org.jetbrains.annotations.NotNull;

public class ObjectPropertyReferencePropertyType implements PropertyType<BACnetObjectPropertyReference> {
    // Tiny Class Pattern
    public final static ObjectPropertyReferencePropertyType instance = new ObjectPropertyReferencePropertyType();

    private ObjectPropertyReferencePropertyType() { }

    @Override
    public @NotNull BACnetObjectPropertyReference decode(final @NotNull Decoder decoder) throws EncodeDecodeException {
        // Both required fields are read in tag order, so a stream where context 1 comes before
        // context 0 is not accepted.
        final BACnetObjectIdentifier objId = decoder.forContext(0).decode(BACnetPropertyTypes.objectIdentifier);
        final BACnetPropertyIdentifier propId = decoder.forContext(1).decode(BACnetPropertyTypes.propertyIdentifier);
        final BACnetUnsigned propertyArrayIndex;
        // The array index is read only when the next element carries context 2. For example, a
        // stream with tags 0, 1, 2 yields a reference with an index, while tags 0, 1 followed by
        // anything else yield one without.
        if(decoder.getChoiceContext() == 2) {
            propertyArrayIndex = decoder.forContext(2).decode(BACnetPropertyTypes.unsigned);
            return new BACnetObjectPropertyReference(objId, propId, propertyArrayIndex);
        }
        return new BACnetObjectPropertyReference(objId, propId);
    }

    @Override
    public void encode(final @NotNull Encoder encoder, final @NotNull BACnetObjectPropertyReference bacnetObjectPropertyReference) throws EncodeDecodeException {
        encoder.forContext(0).encode(BACnetPropertyTypes.objectIdentifier, bacnetObjectPropertyReference.getObjectIdentifier());
        encoder.forContext(1).encode(BACnetPropertyTypes.propertyIdentifier, bacnetObjectPropertyReference.getPropertyIdentifier());
        // The index is written only when the reference has one, which produces exactly the
        // context-2 case the decoder checks for.
        if(bacnetObjectPropertyReference.hasPropertyArrayIndex()) {
            encoder.forContext(2).encode(BACnetPropertyTypes.unsigned, bacnetObjectPropertyReference.getPropertyArrayIndex());
        }

    }

}
