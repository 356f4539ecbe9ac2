/*
 * Base type for event notifications: each subclass fixes its event type through the constructor,
 * stores its own fields plus the shared status flags, and writes them in encodeContent.
 * encodeNotification frames that content with opening and closing tags numbered by the event
 * type's value. Static factories build the supported subclasses from an event type, its parameters
 * and a value.
 */
package com.callazo.green.comm.objects.structures.notification;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;
import com.callazo.green.comm.objects.primitives.BACnetEnum;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.structures.BACnetPropertyValue;
import com.callazo.green.comm.objects.primitives.BACnetReal;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetEventParameter;
import com.callazo.green.comm.objects.structures.BACnetPropertyStates;
import com.callazo.green.comm.objects.structures.EventTypeValues;
import com.callazo.green.commbase.api.CommException;

public abstract class Notification 
{   
	private final EventTypeValues type;
	/**
	 * Not set by this constructor; each subclass assigns it, and encoding uses whatever array it
	 * holds.
	 */
	protected boolean status[];

    public Notification(EventTypeValues type)
    {
        this.type = type;
    }

    public EventTypeValues getType()
    {
    	return type;
    }

    public boolean[] getStatus()
    {
        return status;
    }

    public void setStatus(boolean[] status)
    {
        this.status = status;
    }

	/**
	 * Final so every notification gets the same framing; only the content between the tags varies
	 * by subclass.
	 */
	public final void encodeNotification(ASNBuffer buf) throws CommException {
		final int context = type.getValue();
		buf.encodeOpen(context);
		encodeContent(buf);
		buf.encodeClose(context);
	}

	protected abstract void encodeContent(ASNBuffer buf) throws CommException;

    /**
     * Supports only change-of-state, command-failure and out-of-range; the value must match the
     * cast for its case, and any other type throws a RuntimeException.
     */
    public static Notification create(EventTypeValues event_type, BACnetEventParameter ep, Encodable value, boolean[] statusFlags) {    		
		switch(event_type)
		{
			case CHANGE_OF_STATE:
				return new ChangeOfState((BACnetPropertyStates) value, statusFlags);
			case COMMAND_FAILURE:
				return new CommandFailure(value, value, statusFlags);
			case OUT_OF_RANGE:
				 return new OutOfRange( ((BACnetReal) value).getValue(), statusFlags, ep);
			default:
				throw new RuntimeException ("Unsupported Event Type: " + ep.getEventType());
		}
    }

    /**
     * A change-of-reliability notification for an object gone into or out of fault: the new
     * reliability, the status flags and the value of the property that was evaluated.
     */
    public static Notification createFault(BACnetPropertyValue propertyValue, BACnetEnum reliability, boolean[] statusFlags)
            throws BACnetRejectException {
        BACnetSequence values = new BACnetSequence(-1, false, new Encodable[]{propertyValue});
        return new ChangeOfReliability(reliability, statusFlags, values);
    }
}
