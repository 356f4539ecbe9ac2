/*
 * Base class for single-element types. It turns the generic decode and encode calls into typed
 * calls on the implementation contexts. Subclasses supply only decodePrimitive and
 * encodePrimitive, and the class reports itself as primitive.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.property.Decoder;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.Encoder;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;

import org.jetbrains.annotations.NotNull;

public abstract class PrimitivePropertyType<P extends BACnetAny> implements PropertyType<P> {

    @Override
    public @NotNull P decode(final @NotNull Decoder decode) throws EncodeDecodeException {
        // The decoder is cast to DecodingContext, so passing any other Decoder implementation
        // fails with a ClassCastException.
        return decodePrimitive((DecodingContext)decode);
    }

    @Override
    public void encode(final @NotNull Encoder encode, final @NotNull P value) throws EncodeDecodeException {
        // The encoder is likewise cast to EncodingContext before the subclass writes the value.
        encodePrimitive((EncodingContext)encode, value);
    }

    /**
     * Subclasses read exactly one value from the context and return it as P.
     */
    public abstract P decodePrimitive(DecodingContext decode) throws EncodeDecodeException;
    public abstract void encodePrimitive(EncodingContext encode, P value) throws EncodeDecodeException;

    @Override
    public boolean isPrimitive() {
        // Every subclass counts as primitive unless it overrides this method.
        return true;
    }
}
