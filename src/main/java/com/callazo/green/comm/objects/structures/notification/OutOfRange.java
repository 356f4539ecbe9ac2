/*
 * Holds the measured value, exceeded limit, deadband and status flags of an out-of-range
 * notification and encodes them as tags 0 to 3. One constructor takes the limit directly; the
 * other picks it from an event parameter.
 */
package com.callazo.green.comm.objects.structures.notification;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.objects.primitives.BACnetReal;
import com.callazo.green.comm.objects.structures.BACnetEventParameter;
import com.callazo.green.comm.objects.structures.EventTypeValues;
import com.callazo.green.commbase.api.CommException;

public class OutOfRange extends Notification
{
    private float value;
    private float limit;
    private float deadband;

    public OutOfRange(float value, float exeededLimit, float deadband, boolean[] status) {
        super(EventTypeValues.OUT_OF_RANGE);
        this.value = value;
        this.limit = exeededLimit;
        this.deadband = deadband;
        this.status = status;
    }

    /**
     * Takes the limits and deadband from items 1, 2 and 3 of the event parameter's out-of-range
     * sequence.
     */
    public OutOfRange(float value, boolean[] status, BACnetEventParameter ep) {
        super(EventTypeValues.OUT_OF_RANGE);

        this.value = value;
        this.status = status;

        float lowLimit = ((BACnetReal) ep.getOutOfRange().getItem(1)).getValue();

        // Example: with low 10 and high 50, value 5 gives limit 10; value 60 skips this branch and
        // takes 50 below.
        if (this.value < lowLimit)
            limit = lowLimit;

        float highLimit = ((BACnetReal) ep.getOutOfRange().getItem(2)).getValue();

        if (this.value > highLimit)
            limit = highLimit;
                
        deadband = ((BACnetReal) ep.getOutOfRange().getItem(3)).getValue();
    }

    @Override
    public void encodeContent(ASNBuffer buf) throws CommException {
        buf.encodeReal(0, value);
        buf.encodeBitString(1, status);
        buf.encodeReal(2, deadband);
        buf.encodeReal(3, limit);
    }
}
