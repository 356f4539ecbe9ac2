/*
 * Converts an authentication factor to and from three context-tagged fields: an enumerated format
 * type under tag 0, an unsigned format class under tag 1, and an octet-string value under tag 2.
 * Both directions use the shared types from BACnetPropertyTypes, through a decoder or encoder
 * narrowed to each tag in the same order.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAuthenticationFactor;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.Decoder;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.Encoder;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;

import org.jetbrains.annotations.NotNull;

public class AuthenticationFactorPropertyType implements PropertyType<BACnetAuthenticationFactor>{
    /**
     * This is the only instance, because the private constructor prevents callers from creating
     * more.
     */
    public static final AuthenticationFactorPropertyType instance = new AuthenticationFactorPropertyType();
    private AuthenticationFactorPropertyType(){}

    @Override
    @NotNull
    public BACnetAuthenticationFactor decode(@NotNull Decoder decoder) throws EncodeDecodeException{
        // Tags are consumed in ascending order 0, 1, 2. A failure on any field aborts with
        // EncodeDecodeException before the factor is built.
        BACnetEnumerated formatType = decoder.forContext(0).decode(BACnetPropertyTypes.enumerated);
        BACnetUnsigned formatClass = decoder.forContext(1).decode(BACnetPropertyTypes.unsigned);
        BACnetOctetString value = decoder.forContext(2).decode(BACnetPropertyTypes.octetString);
        return new BACnetAuthenticationFactor(formatType,formatClass,value);
    }

    @Override
    public void encode(@NotNull Encoder encoder, @NotNull BACnetAuthenticationFactor bacnetAuthenticationFactor) throws EncodeDecodeException{
        encoder.forContext(0).encode(BACnetPropertyTypes.enumerated, bacnetAuthenticationFactor.getFormatType());
        encoder.forContext(1).encode(BACnetPropertyTypes.unsigned, bacnetAuthenticationFactor.getFormatClass());
        encoder.forContext(2).encode(BACnetPropertyTypes.octetString, bacnetAuthenticationFactor.getValue());
    }
}
