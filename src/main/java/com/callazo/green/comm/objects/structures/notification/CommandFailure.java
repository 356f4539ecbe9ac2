/*
 * Holds a commanded value, its feedback and status flags for a command-failure notification,
 * encoding them under tags 0, 1 and 2.
 */
package com.callazo.green.comm.objects.structures.notification;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.EventTypeValues;
import com.callazo.green.commbase.api.CommException;

public class CommandFailure extends Notification
{
    private Encodable value;
    private Encodable feedback;

    public CommandFailure(Encodable value, Encodable feedback, boolean[] status) {
        super(EventTypeValues.COMMAND_FAILURE);
        this.value = value;
        this.feedback = feedback;
        this.status = status;
    }

	@Override
	protected void encodeContent(ASNBuffer buf) throws CommException {
		value.setContext(0);
		value.encodeProperty(buf);
		buf.encodeBitString(1, status);
		// The tag is set just before each encode, so encoding still gives each field its own tag
		// when value and feedback are one object, as Notification.create passes them.
		feedback.setContext(2);
		feedback.encodeProperty(buf);
	}
}
