/*
 * Encodes values with a ServiceEncoder, takes its bytes through a cast to RawEncoder, compares
 * them with expected byte arrays, and decodes them again with a ServiceDecoder built over those
 * bytes. A decoder reads values in the order they were written, and each call consumes one value.
 * The cases cover primitives and context tags, constructed types (daily schedule, COV subscription
 * with an optional increment, COV notification), input that must be rejected, a date with a
 * weekday on the last day of the month, and reliability codes.
 */
package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.api.service.EncodingFactory;
import com.callazo.green.addonsupport.bacnet.api.service.RawEncoder;
import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetCOVSubscription;
import com.callazo.green.addonsupport.bacnet.data.BACnetDailySchedule;
import com.callazo.green.addonsupport.bacnet.data.BACnetDate;
import com.callazo.green.addonsupport.bacnet.data.BACnetDouble;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectPropertyReference;
import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetReal;
import com.callazo.green.addonsupport.bacnet.data.BACnetRecipient;
import com.callazo.green.addonsupport.bacnet.data.BACnetRecipientProcess;
import com.callazo.green.addonsupport.bacnet.data.BACnetReliability;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetTimeValue;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.impl.cov.BACnetPropertyValue;
import com.callazo.green.addonsupport.bacnet.impl.cov.COVNotificationImpl;
import com.callazo.green.addonsupport.bacnet.impl.cov.COVNotificationPropertyType;
import com.callazo.green.addonsupport.bacnet.object.AnalogPropertyDefinitions;
import com.callazo.green.addonsupport.bacnet.service.OctetStringEncoder;
import com.callazo.green.addonsupport.bacnet.service.ServiceDecoder;
import com.callazo.green.addonsupport.bacnet.service.ServiceEncoder;

import java.util.GregorianCalendar;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Encoding and decoding BACnet values through the add-on API (EncodingFactory, ServiceEncoder,
 * ServiceDecoder, BACnetPropertyTypes) over the comm stack's ASN.1 buffer (ASHRAE 135 clause 20.2).
 */
class PropertyEncodingTest
{
    /**
     * Each int is narrowed to a byte, so literals above 0x7F can be written without casts; 0xF0
     * becomes -16.
     */
    private static byte[] bytes(int... values)
    {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    /**
     * Assumes the encoder from EncodingFactory implements RawEncoder; any other encoder would
     * throw a ClassCastException here.
     */
    private static byte[] encoded(ServiceEncoder encoder)
    {
        return ((RawEncoder) encoder).asBytes();
    }

    @Test
    void encodesPrimitivesWithStandardTagsAndReadsThemBack() throws EncodeDecodeException
    {
        ServiceEncoder encoder = EncodingFactory.createServiceEncoder();
        encoder.bool(BACnetBoolean.TRUE);                                      // X'11'
        encoder.string(new BACnetString("AB"));                                // X'7300 4142'
        encoder.forContext(2).unsigned(new BACnetUnsigned(5));                 // X'2905'
        encoder.encode(BACnetPropertyTypes.doubleReal, new BACnetDouble(1.0)); // X'5508 3FF0000000000000'
        assertArrayEquals(bytes(0x11, 0x73, 0x00, 0x41, 0x42, 0x29, 0x05,
                0x55, 0x08, 0x3F, 0xF0, 0, 0, 0, 0, 0, 0), encoded(encoder));

        // The values must be read back in the order they were written.
        ServiceDecoder decoder = EncodingFactory.createServiceDecoder(encoded(encoder));
        assertEquals(BACnetBoolean.TRUE, decoder.bool());
        assertEquals(new BACnetString("AB"), decoder.decode(BACnetPropertyTypes.string));
        // The value was written with context tag 2, so it must be read with forContext(2) too.
        assertEquals(5, decoder.forContext(2).unsignedAsInt());
        assertEquals(new BACnetDouble(1.0), decoder.doubleReal());
    }

    @Test
    void aValueAfterAContextTaggedOctetStringKeepsItsApplicationTag() throws EncodeDecodeException
    {
        ServiceEncoder encoder = EncodingFactory.createServiceEncoder();
        OctetStringEncoder octets = encoder.createOctetStringEncoder();
        octets.addData(0, bytes(0xAB, 0xCD), 2);
        // The tag from forContext(3) must apply to this octet string alone; the next value must
        // get its application tag again.
        encoder.forContext(3).addOctetString(octets);
        encoder.bool(BACnetBoolean.TRUE);
        // [3] octet string X'ABCD', then an application-tagged TRUE X'11'
        assertArrayEquals(bytes(0x3A, 0xAB, 0xCD, 0x11), encoded(encoder));
    }

    @Test
    void encodesADailyScheduleAsAnUntaggedSequenceOfTimeValues() throws EncodeDecodeException
    {
        BACnetTime eight = new BACnetTime(new GregorianCalendar(2024, 0, 1, 8, 0, 0));
        BACnetDailySchedule schedule = new BACnetDailySchedule(new BACnetTimeValue(eight, new BACnetReal(72.0f)));

        ServiceEncoder encoder = EncodingFactory.createServiceEncoder();
        encoder.encode(BACnetPropertyTypes.dailySchedule, schedule);
        // [0]{ time 08:00:00.00, real 72.0 }: the time-value has no tags of its own
        assertArrayEquals(bytes(0x0E, 0xB4, 0x08, 0x00, 0x00, 0x00, 0x44, 0x42, 0x90, 0x00, 0x00, 0x0F),
                encoded(encoder));

        // The round trip must give back an equal schedule from the untagged time-value pairs.
        assertEquals(schedule, EncodingFactory.createServiceDecoder(encoded(encoder)).decode(BACnetPropertyTypes.dailySchedule));
    }

    @Test
    void readsTheOptionalCovIncrementOfASubscriptionOnlyWhenPresent() throws EncodeDecodeException
    {
        BACnetRecipientProcess recipient = new BACnetRecipientProcess(
                new BACnetRecipient(new BACnetObjectIdentifier((short) 8, 1234)), new BACnetUnsigned(7));
        BACnetObjectPropertyReference reference = new BACnetObjectPropertyReference(
                new BACnetObjectIdentifier((short) 0, 1), new BACnetPropertyIdentifier(BACnetPropertyIdentifiers.presentValue));
        // The constructor without a covIncrement argument gives a subscription that has none.
        BACnetCOVSubscription without = new BACnetCOVSubscription(recipient, reference, new BACnetUnsigned(300), BACnetBoolean.FALSE);
        BACnetCOVSubscription with = new BACnetCOVSubscription(recipient, reference, new BACnetUnsigned(60), BACnetBoolean.TRUE, new BACnetReal(0.5f));

        ServiceEncoder encoder = EncodingFactory.createServiceEncoder();
        encoder.encode(BACnetPropertyTypes.covSubscription, without);
        // Both subscriptions are written back to back, so the decoder must find where the first
        // ends even though its optional increment is absent.
        encoder.encode(BACnetPropertyTypes.covSubscription, with);

        ServiceDecoder decoder = EncodingFactory.createServiceDecoder(encoded(encoder));
        BACnetCOVSubscription first = decoder.decode(BACnetPropertyTypes.covSubscription);
        BACnetCOVSubscription second = decoder.decode(BACnetPropertyTypes.covSubscription);
        assertEquals(recipient, first.getBacnetRecipientProcess());
        assertEquals(reference, first.getPropertyReference());
        assertEquals(false, first.isConfirmed());
        assertEquals(300, first.getExpirationTimeInSecsAsInt());
        // An increment that was never encoded decodes as an empty Optional.
        assertEquals(Optional.empty(), first.getCovIncrement());
        assertEquals(true, second.isConfirmed());
        assertEquals(60, second.getExpirationTimeInSecsAsInt());
        assertEquals(Optional.of(new BACnetReal(0.5f)), second.getCovIncrement());
    }

    @Test
    void refusesAValueOfAnotherTypeAndAnImpossibleDate() throws EncodeDecodeException
    {
        ServiceEncoder encoder = EncodingFactory.createServiceEncoder();
        encoder.string(new BACnetString("x"));
        // A character string under an application tag must not decode as a boolean.
        assertThrows(EncodeDecodeException.class,
                () -> EncodingFactory.createServiceDecoder(encoded(encoder)).decode(BACnetPropertyTypes.bool));

        // year 2023 (123), February, day 29, any day of week
        ServiceEncoder date = EncodingFactory.createServiceEncoder();
        date.dateAsBytes(bytes(123, 2, 29, 0xFF));
        // 2023 is not divisible by 4, so February has no 29th, and the date rule is refused.
        assertThrows(EncodeDecodeException.class,
                () -> EncodingFactory.createServiceDecoder(encoded(date)).dateAsDateRule());
    }

    @Test
    void writesBackTheWeekdayOfADateOnTheLastDayOfTheMonth() throws EncodeDecodeException
    {
        // any year, any month, last day of the month (32), Friday (5)
        ServiceEncoder in = EncodingFactory.createServiceEncoder();
        in.dateAsBytes(bytes(0xFF, 0xFF, 32, 5));
        // The date is decoded as a BACnetDate.
        BACnetDate lastFriday = EncodingFactory.createServiceDecoder(encoded(in)).date();

        ServiceEncoder out = EncodingFactory.createServiceEncoder();
        out.date(lastFriday);
        // Equal arrays show that date() kept both the last-day marker and the weekday.
        assertArrayEquals(encoded(in), encoded(out));
    }

    @Test
    void readsTheReliabilityCodesAfterRestartFailure() throws EncodeDecodeException
    {
        // 21 is restart-failure, so 22 is proprietary-command-failure and 24 the last code
        ServiceEncoder encoder = EncodingFactory.createServiceEncoder();
        // Written as plain enumerated values; the reliability type maps each number to its named
        // value.
        encoder.enumeratedAsInt(22);
        encoder.enumeratedAsInt(24);

        ServiceDecoder decoder = EncodingFactory.createServiceDecoder(encoded(encoder));
        assertEquals(BACnetReliability.Values.proprietaryCommandFailure, decoder.decode(BACnetPropertyTypes.reliability).getValue());
        assertEquals(BACnetReliability.Values.referencedObjectFault, decoder.decode(BACnetPropertyTypes.reliability).getValue());
    }

    @Test
    void readsTheContextTaggedPriorityOfACovNotificationValue() throws Exception
    {
        BACnetObjectIdentifier device = new BACnetObjectIdentifier((short) 8, 1234);
        BACnetObjectIdentifier value = new BACnetObjectIdentifier((short) 2, 1);
        ServiceEncoder encoder = EncodingFactory.createServiceEncoder();
        // Builds a COVNotification by hand in the order of the standard: subscriber process [0] =
        // 1, initiating device [1], monitored object [2], and time remaining [3] = 0.
        encoder.forContext(0).unsignedAsInt(1);
        encoder.forContext(1).objectId(device);
        encoder.forContext(2).objectId(value);
        encoder.forContext(3).unsignedAsInt(0);
        // The list of values opens at [4]. Inside it are a property identifier [0], no array
        // index, and a value [2] that is opened, holds a real and is closed, then a priority [3] =
        // 8. The last close ends the list, so each open has its matching close.
        encoder.forContext(4).open();
        encoder.forContext(0).enumeratedAsInt(BACnetPropertyIdentifiers.presentValue.getId());
        encoder.forContext(2).open();
        encoder.real(new BACnetReal(72.0f));
        encoder.close();
        encoder.forContext(3).unsignedAsInt(8);
        encoder.close();

        // The lambda ignores process, from and object and offers the presentValue definition for
        // any of them.
        COVNotificationImpl notification = EncodingFactory.createServiceDecoder(encoded(encoder))
                .decode(new COVNotificationPropertyType((process, from, object) -> List.of(AnalogPropertyDefinitions.presentValue)));
        // Looked up by the monitored object [2] and the property identifier from the list.
        BACnetPropertyValue<?> presentValue = notification.getPropertyValue(value, AnalogPropertyDefinitions.presentValue);
        assertEquals(new BACnetReal(72.0f), presentValue.getRawValue());
        // The priority comes from the context tag [3] that follows the value.
        assertEquals(8, presentValue.getPriority());
    }
}
