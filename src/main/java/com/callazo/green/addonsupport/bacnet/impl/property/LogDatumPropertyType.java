/*
 * Encodes and decodes a log datum, a choice of value kinds selected by context tag. Decode matches
 * the incoming choice context to the BACnetLogDatum.Choice constant with the same ordinal, then
 * reads the value inside that tag with the matching property type. Encode switches on the datum's
 * choice and writes a literal tag number from 0 to 9. The anyValue choice is refused in both
 * directions with EncodeDecodeException. Decode also throws when no constant has the tag's
 * ordinal.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetLogDatum;
import com.callazo.green.addonsupport.bacnet.data.BACnetLogStatus;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.Decoder;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.Encoder;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;

import java.util.Arrays;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class LogDatumPropertyType implements PropertyType<BACnetLogDatum>
{
    public final static LogDatumPropertyType instance = new LogDatumPropertyType();

    private LogDatumPropertyType()
    {
    }

    @NotNull
    @Override
    public BACnetLogDatum decode(@NotNull Decoder decoder) throws EncodeDecodeException
    {
        // rawchoice serves both as the enum ordinal to look up and as the tag passed to
        // forContext. Reordering the Choice constants would therefore change which tag decodes to
        // which kind.
        int rawchoice = decoder.getChoiceContext();
        // Scanning values() for a matching ordinal leaves the Optional empty for a negative or too
        // large tag. That case falls through to the final throw instead of failing with an array
        // index error.
        Optional<BACnetLogDatum.Choice> optionalChoice = Arrays.stream(BACnetLogDatum.Choice.values()).filter(choice -> choice.ordinal() == rawchoice).findFirst();
        if (optionalChoice.isPresent())
        {
            BACnetLogDatum.Choice choice = optionalChoice.get();
            switch (choice)
            {
                case logStatus: //statusFlags[0] = LOG_DISABLED, [1] = BUFFER_PURGED, [2] = LOG_INTERRUPTED
                    // The log status is read through LogStatusPropertyType, which turns a bit
                    // string into the three flags.
                    BACnetLogStatus logStatus = decoder.forContext(rawchoice).decode(LogStatusPropertyType.instance);
                    return new BACnetLogDatum(logStatus);

                case booleanValue:
                    return new BACnetLogDatum(decoder.forContext(rawchoice).decode(BACnetPropertyTypes.bool));

                case realValue:
                    return new BACnetLogDatum(decoder.forContext(rawchoice).decode(BACnetPropertyTypes.real));

                case enumeratedValue:
                    return new BACnetLogDatum(decoder.forContext(rawchoice).decode(BACnetPropertyTypes.enumerated));

                case unsignedValue:
                    return new BACnetLogDatum(decoder.forContext(rawchoice).decode(BACnetPropertyTypes.unsigned));

                case integerValue:
                    return new BACnetLogDatum(decoder.forContext(rawchoice).decode(BACnetPropertyTypes.integer));

                case bitstringValue:
                    return new BACnetLogDatum(decoder.forContext(rawchoice).decode(BACnetPropertyTypes.bitString));

                case nullValue:
                    //This does nothing, but keeps the decoding context after open,null,close tags aligned
                    decoder.forContext(rawchoice).decode(BACnetPropertyTypes.nullPrimitive);
                    // The null read above has already consumed the tagged content, so an empty
                    // datum is returned.
                    return new BACnetLogDatum();

                case failure:
                    return new BACnetLogDatum(decoder.forContext(rawchoice).decode(ErrorPropertyType.instance));

                case timeChange:
                    // timeChange reads a real just as realValue does. The extra true argument
                    // selects the time-change form, which encode later reads back through
                    // asTimeChange.
                    return new BACnetLogDatum(decoder.forContext(rawchoice).decode(BACnetPropertyTypes.real), true);

                case anyValue:
                    throw new EncodeDecodeException("Cannot handle an any-Value choice for LogDatum ");
            }
        }
        // Reached when no Choice constant has the tag's ordinal. The bad tag number is included in
        // the message.
        throw new EncodeDecodeException("Choice was invalid for LogDatum " + rawchoice);
    }

    @Override
    public void encode(@NotNull Encoder encoder, @NotNull BACnetLogDatum logDatum) throws EncodeDecodeException
    {
        // The tag numbers here are literals, and each must equal the ordinal of its Choice
        // constant, because decode maps tags back to kinds by ordinal.
        switch (logDatum.getChoice())
        {
            case logStatus:
                encoder.forContext(0).encode(LogStatusPropertyType.instance, logDatum.getLogStatus());
                break;

            case booleanValue:
                encoder.forContext(1).encode(BACnetPropertyTypes.bool, logDatum.asBoolean());
                break;

            case realValue:
                encoder.forContext(2).encode(BACnetPropertyTypes.real, logDatum.asReal());
                break;

            case enumeratedValue:
                encoder.forContext(3).encode(BACnetPropertyTypes.enumerated, logDatum.asEnumerated());
                break;

            case unsignedValue:
                encoder.forContext(4).encode(BACnetPropertyTypes.unsigned, logDatum.asUnsigned());
                break;

            case integerValue:
                encoder.forContext(5).encode(BACnetPropertyTypes.integer, logDatum.asInteger());
                break;

            case bitstringValue:
                encoder.forContext(6).encode(BACnetPropertyTypes.bitString, logDatum.asBitString());
                break;

            case nullValue:
                // A null datum still writes its context tag around a null, so that decode, which
                // reads that null, stays aligned.
                encoder.forContext(7).encode(BACnetPropertyTypes.nullPrimitive, logDatum.asNull());
                break;

            case failure:
                // A failure nests an error value, which ErrorPropertyType writes as class then
                // code inside tag 8.
                encoder.forContext(8).encode(ErrorPropertyType.instance, logDatum.asError());
                break;

            case timeChange:
                // A time change is written as a real, just like realValue, and is told apart only
                // by its tag 9.
                encoder.forContext(9).encode(BACnetPropertyTypes.real, logDatum.asTimeChange());
                break;

            case anyValue:
                throw new EncodeDecodeException("Cannot handle an any-Value choice for LogDatum ");
        }
    }
}
