/*
 * Encodes and decodes a recipient-process pair as a tagged sequence: the recipient, read and
 * written through the shared recipient type, sits under context tag 0, and the process identifier
 * follows as an unsigned under context tag 1. The two methods must keep the same field order,
 * because the decoder reads fields strictly one after another.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetRecipient;
import com.callazo.green.addonsupport.bacnet.data.BACnetRecipientProcess;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

/**
 * Codec for a BACnetRecipientProcess: the recipient (a CHOICE, enclosed in tag 0) and the process
 * identifier (an unsigned under tag 1), in that order.
 */
public class RecipientProcessPropertyType extends ComplexPropertyType<BACnetRecipientProcess> {

    public static final RecipientProcessPropertyType instance = new RecipientProcessPropertyType();

    // use the singleton instance; don't instantiate
    private RecipientProcessPropertyType() {}

    @Override
    public BACnetRecipientProcess decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException {
        // Tag 0 must be read before tag 1, since each forContext call sets the expected tag for
        // the next read only.
        final BACnetRecipient recipient = decoder.forContext(0).decode(BACnetPropertyTypes.recipient);
        final BACnetUnsigned processId = decoder.forContext(1).unsigned();
        return new BACnetRecipientProcess(recipient, processId);
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetRecipientProcess value) throws CommException, EncodeDecodeException {
        // The recipient goes through the shared recipient type, which the class comment says is
        // enclosed in tag 0.
        encoder.forContext(0).encode(BACnetPropertyTypes.recipient, value.getRecipient());
        encoder.forContext(1).unsigned(value.getProcessId());
    }
}
