/*
 * Reads and writes a BACnetRecipient, which holds either a device object identifier or an address.
 * The context tag carries the choice: 0 for a device and 1 for an address. Each side delegates to
 * ObjectIdentifierPropertyType or AddressPropertyType, and both directions throw
 * EncodeDecodeException for any other choice.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.data.BACnetRecipient;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

/**
 * A ComplexPropertyType for a BACnetRecipient.
 */
public class RecipientPropertyType extends ComplexPropertyType<BACnetRecipient> {
    public static final RecipientPropertyType instance = new RecipientPropertyType();

    // use the singleton instance; don't instantiate
    private RecipientPropertyType() {}

    @Override
    public BACnetRecipient decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException {
        // Only contexts 0 and 1 are accepted; for example, a choice context of 2 fails with an
        // invalidDataType error that names the context.
        switch (decoder.getChoiceContext()) {
            case 0:
                return new BACnetRecipient(decoder.decode(ObjectIdentifierPropertyType.instance));
            case 1:
                return new BACnetRecipient(decoder.decode(AddressPropertyType.instance));
            default:
                throw new EncodeDecodeException("Unexpected context:" + decoder.getChoiceContext(),
                        new BACnetException(ErrorClasses.property, ErrorCodes.invalidDataType,
                                "Unexpected context:" + decoder.getChoiceContext()));
        }
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetRecipient value) throws CommException, EncodeDecodeException {
        // The recipient's own choice, not which value is filled, picks the tag: device goes under
        // context 0 and address under context 1.
        switch (value.getChoice()) {
            case device:
                encoder.forContext(0).encode(ObjectIdentifierPropertyType.instance, value.getDevice());
                break;
            case address:
                encoder.forContext(1).encode(AddressPropertyType.instance, value.getAddress());
                break;
            // Reached for any choice other than device or address.
            default:
                throw new EncodeDecodeException("Unexpected context:" + value.getChoice(),
                        new BACnetException(ErrorClasses.property, ErrorCodes.invalidDataType,
                                "Unexpected context:" + value.getChoice()));
        }
    }
}
