/*
 * Encodes a BACnetPropertyReference as a property identifier under context tag 0, followed by an
 * array index under context tag 1 only when one is present. Decoding always reads context 0 first
 * and then checks the next choice context to decide whether an index follows. The optional field
 * must therefore come after the required one on the wire.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyReference;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.Decoder;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.Encoder;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;

import org.jetbrains.annotations.NotNull;

public class PropertyReferencePropertyType implements PropertyType<BACnetPropertyReference> {
    public static final PropertyReferencePropertyType instance = new PropertyReferencePropertyType();

    // use the singleton instance instead; don't instantiate
    private PropertyReferencePropertyType() {
    }

    @NotNull
    @Override
    public BACnetPropertyReference decode(@NotNull Decoder decoder) throws EncodeDecodeException {



        // Context 0 is required, so it is decoded with the property identifier type before the
        // optional check.
        BACnetPropertyIdentifier propId = decoder.forContext(0).decode(BACnetPropertyTypes.propertyIdentifier);

        // Only a following context 1 is read as an array index; any other next tag is not consumed
        // here and yields a reference without an index.
        if (decoder.getChoiceContext() == 1) {
            BACnetUnsigned propertyArrayIndex = decoder.forContext(1).decode(BACnetPropertyTypes.unsigned);
            return new BACnetPropertyReference(propId, propertyArrayIndex);
        }
        return new BACnetPropertyReference(propId);
    }

    @Override
    public void encode(@NotNull Encoder encoder, @NotNull BACnetPropertyReference bacnetPropertyReference) throws EncodeDecodeException {
        encoder.forContext(0)
                .encode(BACnetPropertyTypes.propertyIdentifier, bacnetPropertyReference.getPropertyIdentifier());

        // The index is written only when the reference has one, matching the optional branch in
        // decode.
        if (bacnetPropertyReference.hasPropertyArrayIndex()) {
            encoder.forContext(1).encode(BACnetPropertyTypes.unsigned, bacnetPropertyReference.getPropertyArrayIndex());
        }
    }

}
