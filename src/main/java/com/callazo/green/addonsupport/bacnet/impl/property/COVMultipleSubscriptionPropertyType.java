/*
 * Converts a BACnetCOVMultipleSubscription to and from five context-tagged fields, tags 0 through
 * 4 in fixed order. The fields are the recipient process, the confirmed-notification flag, the
 * time remaining, the maximum notification delay and a list of COV subscription specifications.
 * Decode and encode walk the tags in the same sequence, so neither can skip or reorder a field.
 * The list element is itself handled by CovSubscriptionSpecificationPropertyType, which nests
 * further lists of COV references.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetCOVMultipleSubscription;
import com.callazo.green.addonsupport.bacnet.data.BACnetList;
import com.callazo.green.addonsupport.bacnet.data.BACnetRecipientProcess;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.data.CovSubscriptionSpecification;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

public class COVMultipleSubscriptionPropertyType extends ComplexPropertyType<BACnetCOVMultipleSubscription> {

    public static final COVMultipleSubscriptionPropertyType instance = new COVMultipleSubscriptionPropertyType();

    @Override
    public BACnetCOVMultipleSubscription decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException {
        // Every field is mandatory here; a missing tag surfaces as an exception from the decoder
        // rather than as a null field.
        final BACnetRecipientProcess recipient = decoder.forContext(0).decode(BACnetPropertyTypes.recipientProcess);
        final BACnetBoolean issueConfirmed = decoder.forContext(1).bool();
        final BACnetUnsigned timeRemaining = decoder.forContext(2).unsigned();
        final BACnetUnsigned maxNotificationDelay = decoder.forContext(3).unsigned();
        // ListPropertyType.instanceOf wraps the element type so each list entry is decoded by
        // CovSubscriptionSpecificationPropertyType inside the context 4 wrapper.
        final BACnetList<CovSubscriptionSpecification> listOf = decoder.forContext(4).decode(ListPropertyType.instanceOf(CovSubscriptionSpecificationPropertyType.instance));

        return new BACnetCOVMultipleSubscription(recipient, issueConfirmed, timeRemaining, maxNotificationDelay, listOf);
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetCOVMultipleSubscription value) throws CommException, EncodeDecodeException {
        // Write order must mirror decodeComplex exactly, from tag 0 up to tag 4.
        encoder.forContext(0).encode(BACnetPropertyTypes.recipientProcess, value.getRecipient());
        encoder.forContext(1).bool(value.getIssueConfirmedNotifications());
        encoder.forContext(2).unsigned(value.getTimeRemaining());
        encoder.forContext(3).unsigned(value.getMaxNotificationDelay());
        encoder.forContext(4).encode(ListPropertyType.instanceOf(CovSubscriptionSpecificationPropertyType.instance), value.getListOfCovSubscriptionSpecifications());
    }
}
