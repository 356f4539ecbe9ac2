/*
 * Reads and writes a prescale as two context-tagged unsigned values: the multiplier under context
 * 0 and the modulo-divide under context 1. Both are required, and both directions handle them in
 * that order through the shared unsigned type.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetPrescale;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.Decoder;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.Encoder;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;

import org.jetbrains.annotations.NotNull;

public class PrescalePropertyType implements PropertyType<BACnetPrescale> {

    /**
     * The constructor is private, so this instance is the only one.
     */
    public final static PrescalePropertyType instance =  new PrescalePropertyType();

    private PrescalePropertyType() { }

    @Override
    public @NotNull BACnetPrescale decode(@NotNull final Decoder decoder) throws EncodeDecodeException {
        // Both fields are read unconditionally in tag order, so decoding depends on context 0
        // appearing before context 1.
        final BACnetUnsigned multiplier  = decoder.forContext(0).decode(BACnetPropertyTypes.unsigned);
        final BACnetUnsigned moduloDivide = decoder.forContext(1).decode(BACnetPropertyTypes.unsigned);
        return new BACnetPrescale(multiplier, moduloDivide);
    }

    @Override
    public void encode(@NotNull final Encoder encoder, @NotNull final BACnetPrescale bacnetPrescale) throws EncodeDecodeException {
        // The multiplier is written before the modulo-divide, giving the same tag order the
        // decoder reads.
        encoder.forContext(0).encode(BACnetPropertyTypes.unsigned, bacnetPrescale.getMultiplier());
        encoder.forContext(1).encode(BACnetPropertyTypes.unsigned, bacnetPrescale.getModuloDivide());
    }

}
