/*
 * Encodes and decodes an error value as two enumerated values in a row: the error class first,
 * then the error code. Both go through the shared enumerated property type. The class is used
 * through its single shared instance, since the constructor is private.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetError;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.Decoder;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.Encoder;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;

import org.jetbrains.annotations.NotNull;

public class ErrorPropertyType implements PropertyType<BACnetError>
{
    public static final ErrorPropertyType instance = new ErrorPropertyType();

    private ErrorPropertyType() {}

    @Override
    @NotNull
    public BACnetError decode(@NotNull Decoder decoder) throws EncodeDecodeException
    {
        // Nothing but position tells the two values apart. The first enumerated read is taken as
        // the class and the second as the code, matching the order that encode writes them.
        BACnetEnumerated errorClass = decoder.decode(BACnetPropertyTypes.enumerated);
        BACnetEnumerated errorCode = decoder.decode(BACnetPropertyTypes.enumerated);

        // Each enumerated value is narrowed with asInt before it is looked up in ErrorClasses and
        // ErrorCodes.
        return new BACnetError(ErrorClasses.get(errorClass.asInt()), ErrorCodes.get(errorCode.asInt()));
    }

    @Override
    public void encode(@NotNull Encoder encoder, @NotNull BACnetError bacnetError) throws EncodeDecodeException
    {
        encoder.encode(BACnetPropertyTypes.enumerated, new BACnetEnumerated(bacnetError.getErrorClassAsInt()));
        encoder.encode(BACnetPropertyTypes.enumerated, new BACnetEnumerated(bacnetError.getErrorCodeAsInt()));
    }
}
