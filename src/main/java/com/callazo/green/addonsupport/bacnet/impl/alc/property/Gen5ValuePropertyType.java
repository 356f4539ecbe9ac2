/*
 * Converts a Gen5Value to and from the wire by delegating to the anyPrimitive property type.
 * Decoding wraps whatever primitive is read, and encoding writes back the wrapped value, so a
 * round trip keeps the primitive's own type.
 */
package com.callazo.green.addonsupport.bacnet.impl.alc.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.impl.alc.data.Gen5Value;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.Decoder;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.Encoder;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;

import org.jetbrains.annotations.NotNull;

public class Gen5ValuePropertyType implements PropertyType<Gen5Value> {
    /**
     * Shared singleton. The private constructor makes this the only instance, so callers pass
     * Gen5ValuePropertyType.instance to a Decoder or Encoder.
     */
    public static final Gen5ValuePropertyType instance = new Gen5ValuePropertyType();

    private Gen5ValuePropertyType() {
    }

    @Override
    @NotNull
    public Gen5Value decode(@NotNull Decoder decoder) throws EncodeDecodeException {
        BACnetAny value = decoder.decode(BACnetPropertyTypes.anyPrimitive);

        return new Gen5Value(value);
    }

    @Override
    public void encode(@NotNull Encoder encoder, @NotNull Gen5Value value) throws EncodeDecodeException {
        encoder.encode(BACnetPropertyTypes.anyPrimitive, value.getValue());
    }

    @Override
    public boolean isPrimitive() {
        return false;
    }

}
