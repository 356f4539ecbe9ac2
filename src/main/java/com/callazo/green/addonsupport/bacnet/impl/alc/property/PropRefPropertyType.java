/*
 * Reads and writes a property reference that is either a numeric property identifier or a property
 * name. Both forms are written as plain primitives with no context tag, so decoding reads any
 * primitive and tells the two apart by its runtime type.
 */
package com.callazo.green.addonsupport.bacnet.impl.alc.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.impl.alc.data.PropRef;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.Decoder;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.Encoder;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;

import org.jetbrains.annotations.NotNull;

public class PropRefPropertyType implements PropertyType<PropRef> {
    public static final PropRefPropertyType instance = new PropRefPropertyType();

    private PropRefPropertyType() {
    }

    @Override
    @NotNull
    public PropRef decode(@NotNull Decoder decoder) throws EncodeDecodeException {
        BACnetAny propertyRef = decoder.decode(BACnetPropertyTypes.anyPrimitive);
        // An unsigned becomes a numeric reference. Anything else is cast to BACnetString, so a
        // primitive of a third type fails here with ClassCastException rather than
        // EncodeDecodeException.
        if (propertyRef instanceof BACnetUnsigned) {
            return new PropRef(((BACnetUnsigned) propertyRef).asInt());
        } else {
            return new PropRef(((BACnetString) propertyRef).getValue());
        }
    }

    @Override
    public void encode(@NotNull Encoder encoder, @NotNull PropRef value) throws EncodeDecodeException {
        if (value.isBinary()) {
            encoder.encode(BACnetPropertyTypes.unsigned, value.getPid());
        } else {
            encoder.encode(BACnetPropertyTypes.string, value.getName());
        }
    }
}
