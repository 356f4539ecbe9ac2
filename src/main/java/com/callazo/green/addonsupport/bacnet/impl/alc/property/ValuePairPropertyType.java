/*
 * Encodes a ValuePair as a sequence: the property reference under context tag 0, then a choice of
 * either the property's value under tag 1 or an error under tag 2. It reuses PropRefPropertyType
 * for the reference and Gen5ValuePropertyType for the value, so the value may be any primitive.
 */
package com.callazo.green.addonsupport.bacnet.impl.alc.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetError;
import com.callazo.green.addonsupport.bacnet.impl.alc.data.Gen5Value;
import com.callazo.green.addonsupport.bacnet.impl.alc.data.PropRef;
import com.callazo.green.addonsupport.bacnet.impl.alc.data.ValuePair;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.Decoder;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.Encoder;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;

import org.jetbrains.annotations.NotNull;

public class ValuePairPropertyType implements PropertyType<ValuePair> {

    public static final ValuePairPropertyType instance = new ValuePairPropertyType();

    private ValuePairPropertyType() {
    }

    @Override
    @NotNull
    public ValuePair decode(@NotNull Decoder decoder) throws EncodeDecodeException {

        // The reference is read first because its tag-0 element comes before the choice; only once
        // it is consumed does getChoiceContext see the tag of the value or error.
        PropRef ref = decoder.forContext(0).decode(PropRefPropertyType.instance);
        if (decoder.getChoiceContext() == 1) {
            Gen5Value value = decoder.forContext(1).decode(Gen5ValuePropertyType.instance);
            return new ValuePair(ref, value.getValue());
        } else {
            BACnetError error = decoder.forContext(2).decode(BACnetPropertyTypes.error);
            return new ValuePair(ref, error);
        }
    }

    @Override
    public void encode(@NotNull Encoder encoder, @NotNull ValuePair value) throws EncodeDecodeException {
        encoder.forContext(0).encode(PropRefPropertyType.instance, value.getRef());
        if (value.hasError()) {
            encoder.forContext(2).encode(BACnetPropertyTypes.error, value.getError());
        } else {
            // The raw value is wrapped in a Gen5Value only to reuse that type's anyPrimitive
            // encoding.
            encoder.forContext(1).encode(Gen5ValuePropertyType.instance, new Gen5Value(value.getValue()));
        }
    }
}
