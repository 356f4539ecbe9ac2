/*
 * Bridges the generic PropertyType interface to subclass methods that work on the richer
 * DecodingContext and EncodingContext. decode and encode cast the interface argument and call the
 * abstract decodeComplex or encodeComplex. Any CommException they throw is rewrapped as
 * EncodeDecodeException, so callers see a single exception type.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.property.Decoder;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.Encoder;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;
import com.callazo.green.commbase.api.CommException;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for complex property types.
 */
public abstract class ComplexPropertyType<P extends BACnetAny> implements PropertyType<P> {

    @Override
    @NotNull
    public P decode(@NotNull Decoder decode) throws EncodeDecodeException {
        try {
            // The cast requires the Decoder to actually be a DecodingContext; any other
            // implementation fails here with ClassCastException.
            return decodeComplex((DecodingContext) decode);
        } catch (CommException e) {
            // The CommException is kept as the cause and its message is reused.
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    @Override
    public void encode(@NotNull Encoder encode, @NotNull P value) throws EncodeDecodeException {
        try {
            // The same cast rule applies here: the Encoder must be an EncodingContext.
            encodeComplex((EncodingContext) encode, value);
        } catch (CommException e) {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    /**
     * Subclasses may throw either CommException or EncodeDecodeException; only CommException is
     * converted by the wrapper above.
     */
    public abstract P decodeComplex(DecodingContext decode) throws CommException, EncodeDecodeException;

    public abstract void encodeComplex(EncodingContext encode, P value) throws CommException, EncodeDecodeException;
}
