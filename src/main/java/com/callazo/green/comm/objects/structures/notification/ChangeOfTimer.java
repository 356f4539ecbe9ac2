/*
 * Holds the timer state, status flags, update time, last state change, initial timeout and
 * expiration time of a change-of-timer notification. It writes them as context tags 0 to 5 in that
 * order. Every field is used; none is checked for null before encoding.
 */
package com.callazo.green.comm.objects.structures.notification;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.objects.primitives.BACnetEnum;
import com.callazo.green.comm.objects.structures.BACnetDateTime;
import com.callazo.green.comm.objects.structures.EventTypeValues;
import com.callazo.green.commbase.api.CommException;

public class ChangeOfTimer extends Notification
{
    private BACnetEnum new_state;
    private BACnetDateTime update_time;
    private BACnetEnum last_state_change;
    private int initial_timeout;
    private BACnetDateTime expiration_time;

    public ChangeOfTimer(BACnetEnum new_state, boolean[] status, BACnetDateTime update_time, BACnetEnum last_state_change, int initial_timeout, BACnetDateTime expiration_time) {
        super(EventTypeValues.CHANGE_OF_TIMER);        
        this.new_state = new_state;
        this.status = status;
        this.update_time = update_time;
        this.last_state_change = last_state_change;
        this.initial_timeout = initial_timeout;
        this.expiration_time = expiration_time;
    }

	@Override
	protected void encodeContent(ASNBuffer buf) throws CommException {
		buf.encodeEnumerated(0, new_state.getValue());
		buf.encodeBitString(1, status);
		// The two date-times are constructed values, so each is framed by an opening and a closing
		// tag (2 and 5) rather than written under one tag.
		buf.encodeOpen(2);
		update_time.encodeProperty(buf);
		buf.encodeClose(2);
		buf.encodeEnumerated(3, last_state_change.getValue());
		buf.encodeUnsigned(4, initial_timeout);
		buf.encodeOpen(5);
		expiration_time.encodeProperty(buf);
		buf.encodeClose(5);
	}
}
