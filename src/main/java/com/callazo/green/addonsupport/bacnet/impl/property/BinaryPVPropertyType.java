/*
 * Maps a BACnetBinaryPV to and from a plain enumerated value by delegating to the shared
 * enumerated property type, so it has no tag handling of its own. It implements PropertyType
 * directly rather than extending ComplexPropertyType, so no CommException wrapping happens here.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetBinaryPV;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.Decoder;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.Encoder;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;

import org.jetbrains.annotations.NotNull;

public class BinaryPVPropertyType implements PropertyType<BACnetBinaryPV> {

    public static final BinaryPVPropertyType instance = new BinaryPVPropertyType();

    private BinaryPVPropertyType() {
    }

    @Override
    @NotNull
    public BACnetBinaryPV decode(@NotNull Decoder decoder) throws EncodeDecodeException {
        BACnetEnumerated data = decoder.decode(BACnetPropertyTypes.enumerated);

        // The decoded number goes straight to the BACnetBinaryPV constructor; this method does no
        // range check of its own.
        return new BACnetBinaryPV(data.asInt());
    }

    @Override
    public void encode(@NotNull Encoder encoder, @NotNull BACnetBinaryPV value) throws EncodeDecodeException {
        encoder.encode(BACnetPropertyTypes.enumerated, new BACnetEnumerated(value.getValueNumber()));
    }
}
