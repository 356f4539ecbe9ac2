/*
 * Holds the new reliability, status flags and a sequence of property values for a
 * change-of-reliability notification. The constructor rejects sequences with items that fail its
 * type check. encodeContent writes the reliability, the flags and then each property value inside
 * tag 2.
 */
package com.callazo.green.comm.objects.structures.notification;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;
import com.callazo.green.comm.objects.primitives.BACnetEnum;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.structures.BACnetPropertyValue;
import com.callazo.green.comm.objects.structures.EventTypeValues;
import com.callazo.green.commbase.api.CommException;

public class ChangeOfReliability extends Notification
{
    private BACnetEnum reliability;
    private BACnetSequence property_values;

    public ChangeOfReliability(BACnetEnum reliability, boolean[] status, BACnetSequence property_values) throws BACnetRejectException {
        super(EventTypeValues.CHANGE_OF_RELIABILITY);

        this.reliability = reliability;
        this.status = status;

        // This code is here to ensure the values put into the result array are of the correct type.
        // If they aren't an exception is thrown.
        for (int i=0; i<property_values.getItems().length; i++)
        {
            if(property_values.getItem(i).getClass().isInstance(new BACnetPropertyValue()))
            {
                // OK
            }
            else
                // Invalid Data Type Object Supplied
                throw new
                        BACnetRejectException(BACnetRejectException.REJECT_INVALID_PARAMETER_DATA_TYPE,
                        "Property values must be of type BACnetPropertyValue");
        }

        // Assigned only after every item passes, so a rejected sequence never reaches
        // encodeContent; an empty sequence passes and encodes as an empty tag-2 pair.
        this.property_values = property_values;
    }

	@Override
	protected void encodeContent(ASNBuffer buf) throws CommException {
		buf.encodeEnumerated( 0, reliability.getValue());
		buf.encodeBitString( 1, status);
		buf.encodeOpen( 2);
		for (int i=0; i<property_values.getItems().length; i++) {
			// Each item is wrapped in a context tag equal to its index, so two items get tags 0
			// and 1 inside tag 2.
			buf.encodeOpen( i);
			property_values.getItem(i).encodeProperty(buf);
			buf.encodeClose( i);
		}
		buf.encodeClose( 2);
	}
}
