package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetCOVSubscription;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectPropertyReference;
import com.callazo.green.addonsupport.bacnet.data.BACnetReal;
import com.callazo.green.addonsupport.bacnet.data.BACnetRecipientProcess;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

/**
 * Codec for a BACnetCOVSubscription (an entry of the device's active-cov-subscriptions): recipient
 * process [0], monitored property reference [1], issue-confirmed-notifications [2], time remaining
 * [3] and the optional COV increment [4], in that order.
 */
public class COVSubscriptionPropertyType extends ComplexPropertyType<BACnetCOVSubscription> {

    /**
     * The codec holds no state, so all callers share this instance.
     */
    public static final COVSubscriptionPropertyType instance = new COVSubscriptionPropertyType();

    // use the singleton instance; don't instantiate
    private COVSubscriptionPropertyType() {}

    @Override
    public BACnetCOVSubscription decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException {
        // Tags 0 to 3 must be read in wire order. forContext applies only to the next value read.
        final BACnetRecipientProcess recipient = decoder.forContext(0).decode(BACnetPropertyTypes.recipientProcess);
        final BACnetObjectPropertyReference reference = decoder.forContext(1).decode(BACnetPropertyTypes.objectPropertyReference);
        // Fields are read in tag order, but the constructor takes time remaining before the
        // confirmed flag.
        final BACnetBoolean confirmed = decoder.forContext(2).bool();
        final BACnetUnsigned timeRemaining = decoder.forContext(3).unsigned();
        // Tag 4 is optional; it is read only when it is the next tag.
        if (decoder.isContext(4)) {
            final BACnetReal covIncrement = decoder.forContext(4).real();
            return new BACnetCOVSubscription(recipient, reference, timeRemaining, confirmed, covIncrement);
        }
        return new BACnetCOVSubscription(recipient, reference, timeRemaining, confirmed);
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetCOVSubscription value) throws CommException, EncodeDecodeException {
        encoder.forContext(0).encode(BACnetPropertyTypes.recipientProcess, value.getBacnetRecipientProcess());
        encoder.forContext(1).encode(BACnetPropertyTypes.objectPropertyReference, value.getPropertyReference());
        encoder.forContext(2).bool(value.getConfirmed());
        // The expiration time is written under tag 3, the same field the decoder reads as time
        // remaining.
        encoder.forContext(3).unsigned(value.getExpirationTimeInSecs());
        // The increment is written only when present, matching the optional read above.
        if (value.getCovIncrement().isPresent()) {
            encoder.forContext(4).real(value.getCovIncrement().get());
        }
    }
}
