/*
 * Holds a property state and status flags for a change-of-state notification and encodes them
 * under tags 0 and 1.
 */
package com.callazo.green.comm.objects.structures.notification;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.objects.structures.BACnetPropertyStates;
import com.callazo.green.comm.objects.structures.EventTypeValues;
import com.callazo.green.commbase.api.CommException;

public class ChangeOfState extends Notification
{
    private BACnetPropertyStates value;

    public ChangeOfState(BACnetPropertyStates value, boolean[] status) {
        super(EventTypeValues.CHANGE_OF_STATE);
        this.value = value;
        this.status = status;
    }

	@Override
	protected void encodeContent(ASNBuffer buf) throws CommException {
		// Sets the tag on the caller's own object, so anyone sharing it sees context 0 afterwards.
		value.setContext(0);
		value.encodeProperty(buf);
		buf.encodeBitString(1, status);
	}
}
