/*
 * Reads and writes a polarity by delegating to the shared enumerated type and converting between
 * BACnetEnumerated and the polarity's number.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetPolarity;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.Decoder;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.Encoder;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;

import org.jetbrains.annotations.NotNull;

public class PolarityPropertyType implements PropertyType<BACnetPolarity> {

    /**
     * The constructor is private, so this instance is the only one.
     */
    public final static PolarityPropertyType instance =  new PolarityPropertyType();

    private PolarityPropertyType() { }

    @Override
    public @NotNull BACnetPolarity decode(@NotNull final Decoder decoder) throws EncodeDecodeException {
        // An enumerated is decoded and its int value becomes the polarity number, with no range
        // check here.
        return new BACnetPolarity(
                decoder.decode(BACnetPropertyTypes.enumerated).asInt());
    }

    @Override
    public void encode(@NotNull final Encoder encoder, @NotNull final BACnetPolarity value) throws EncodeDecodeException {
        // A new enumerated is built from the polarity number, so decoding and encoding work on the
        // same integer.
        encoder.encode(BACnetPropertyTypes.enumerated, new BACnetEnumerated(value.getValueNumber()));
    }

}
