/*
 * Checks evaluate and the notification of an out-of-range event parameter. outOfRange builds the
 * parameter by setting sequence items 1 to 3 to 10, 50 and 2, and leaves item 0 at its default.
 * The first test walks evaluate through limit and deadband cases. The second checks that the
 * notification from Notification.create encodes the same bytes as an OutOfRange built directly
 * from value 60, limit 50 and deadband 2.
 */
package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.objects.primitives.BACnetReal;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.structures.notification.Notification;
import com.callazo.green.comm.objects.structures.notification.OutOfRange;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Out-of-range event parameters (ASHRAE 135 clause 21): time delay, low limit, high limit and
 * deadband, in that order.
 */
class BACnetEventParameterTest
{
    /** An out-of-range parameter with low limit 10, high limit 50 and deadband 2. */
    private static BACnetEventParameter outOfRange()
    {
        // Setting the event type first is what makes getOutOfRange's sequence the one filled
        // below.
        BACnetEventParameter ep = new BACnetEventParameter();
        ep.setEventType(EventTypeValues.OUT_OF_RANGE);
        BACnetSequence items = ep.getOutOfRange();
        ((BACnetReal) items.getItem(1)).setValue(10);
        ((BACnetReal) items.getItem(2)).setValue(50);
        ((BACnetReal) items.getItem(3)).setValue(2);
        return ep;
    }

    private static BACnetReal real(float value)
    {
        BACnetReal real = new BACnetReal();
        real.setValue(value);
        return real;
    }

    @Test
    void aValueIsJudgedAgainstTheLimitsAndDeadband()
    {
        BACnetEventParameter ep = outOfRange();

        // From NORMAL, 9 is below the low limit 10 and 51 is above the high limit 50.
        assertEquals(EventStateValues.LOW_LIMIT, ep.evaluate(real(9), EventStateValues.NORMAL));
        assertEquals(EventStateValues.HIGH_LIMIT, ep.evaluate(real(51), EventStateValues.NORMAL));
        // From HIGH_LIMIT, 30 is back inside the limits, but 49 stays HIGH_LIMIT because it is not
        // below 50 − 2 = 48, the high limit less the deadband.
        assertEquals(EventStateValues.NORMAL, ep.evaluate(real(30), EventStateValues.HIGH_LIMIT));
        assertEquals(EventStateValues.HIGH_LIMIT, ep.evaluate(real(49), EventStateValues.HIGH_LIMIT));
    }

    @Test
    void theNotificationCarriesTheExceededLimitAndDeadband() throws Exception
    {
        // The same flags go to both sides, so only the exceeded limit and deadband can make the
        // encodings differ.
        boolean[] flags = {true, false, false, false};
        ASNBuffer built = new ASNBuffer(20);
        ((OutOfRange) Notification.create(EventTypeValues.OUT_OF_RANGE, outOfRange(), real(60), flags)).encodeContent(built);
        ASNBuffer expected = new ASNBuffer(20);
        // Built by hand: the reported value 60, the exceeded high limit 50 and the deadband 2.
        new OutOfRange(60, 50, 2, flags).encodeContent(expected);

        assertArrayEquals(expected.getData(), built.getData());
    }
}
