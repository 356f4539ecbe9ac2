/*
 * Reads and writes a notification destination as seven fields in a fixed order: valid days, from
 * time, to time, recipient, process identifier, confirmed flag and transitions. Each field goes
 * through the generic decode or encode, which picks plain or bracketed handling from the field's
 * property type. Decoding rejects a from or to time that is not a simple time with a
 * value-out-of-range property error. Encoding writes every field as given, without that check.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.data.BACnetBitString;
import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetDestination;
import com.callazo.green.addonsupport.bacnet.data.BACnetRecipient;
import com.callazo.green.addonsupport.bacnet.data.BACnetTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

/**
 * {@link com.callazo.green.addonsupport.bacnet.data.BACnetDestination} property type.
 */
public class DestinationPropertyType extends ComplexPropertyType<BACnetDestination> {
    public static final DestinationPropertyType instance = new DestinationPropertyType();

    private DestinationPropertyType() {
    }

    public BACnetDestination decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException {
        final BACnetBitString validDays = decoder.decode(BitStringPropertyType.instance);
        final BACnetTime fromTime = decoder.decode(TimePropertyType.instance);
        // Each time is checked right after it is read, so a bad fromTime stops decoding before
        // toTime and the later fields are read.
        if (!fromTime.isSimpleTime()) {
            throw new EncodeDecodeException("fromTime is invalid.", new BACnetException(ErrorClasses.property, ErrorCodes.valueOutOfRange, "fromTime value is invalid."));

        }
        final BACnetTime toTime = decoder.decode(TimePropertyType.instance);
        if (!toTime.isSimpleTime()) {
            throw new EncodeDecodeException("toTime is invalid.", new BACnetException(ErrorClasses.property, ErrorCodes.valueOutOfRange, "toTime value is invalid."));
        }
        final BACnetRecipient recipient = decoder.decode(RecipientPropertyType.instance);
        final BACnetUnsigned processId = decoder.decode(UnsignedPropertyType.instance);
        final BACnetBoolean issueConfirmed = decoder.decode(BooleanPropertyType.instance);
        final BACnetBitString transitions = decoder.decode(BitStringPropertyType.instance);

        return new BACnetDestination(validDays, fromTime, toTime, recipient, processId, issueConfirmed, transitions);
    }

    /**
     * The order must mirror decodeComplex field for field, or a round trip would assign values to
     * the wrong fields.
     */
    public void encodeComplex(EncodingContext encoder, BACnetDestination value) throws CommException, EncodeDecodeException {
        encoder.encode(BitStringPropertyType.instance, value.getValidDays());
        encoder.encode(TimePropertyType.instance, value.getFromTime());
        encoder.encode(TimePropertyType.instance, value.getToTime());
        encoder.encode(RecipientPropertyType.instance, value.getRecipient());
        encoder.encode(UnsignedPropertyType.instance, value.getProcessIdentifier());
        encoder.encode(BooleanPropertyType.instance, value.getIssueConfirmedNotifications());
        encoder.encode(BitStringPropertyType.instance, value.getTransitions());
    }
}
