/*
 * Holds the new value of a change-of-discrete-value notification, either any-typed or a date-time,
 * plus status flags. It encodes the value under tag 0, then the status under tag 1. A datatype of
 * 0 on new_value marks that the date-time field holds the value.
 */
package com.callazo.green.comm.objects.structures.notification;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetAnyType;
import com.callazo.green.comm.objects.structures.BACnetDateTime;
import com.callazo.green.comm.objects.structures.EventTypeValues;
import com.callazo.green.commbase.api.CommException;

public class ChangeOfDiscreteValue extends Notification
{
    private BACnetAnyType new_value = new BACnetAnyType();
    private BACnetDateTime new_value_datetime = new BACnetDateTime();


    public ChangeOfDiscreteValue(BACnetAnyType value, boolean[] status) {
        super(EventTypeValues.CHANGE_OF_DISCRETE_VALUE);
        this.new_value = value;
        this.status = status;
    }

    public ChangeOfDiscreteValue(BACnetDateTime value, boolean[] status) {
        super(EventTypeValues.CHANGE_OF_DISCRETE_VALUE);
        // Datatype 0 sends this instance down the date-time branch of encodeContent.
        this.new_value.setDatatype(0);
        this.new_value_datetime = value;
        this.status = status;
    }

    @Override
    protected void encodeContent(ASNBuffer buf) throws CommException {
        if (new_value.getDatatype() == 0)
        {
            // The date-time goes in a second context-0 pair nested inside the outer tag-0 field.
            buf.encodeOpen( 0);
            buf.encodeOpen(0);
            new_value_datetime.encodeProperty(buf);
            buf.encodeClose(0);
            buf.encodeClose( 0);
        }
        else
        {
            buf.encodeAny(0, new_value);
        }
		buf.encodeBitString( 1, status);
    }
}
