/*
 * Holds a referenced bitstring and status flags for a change-of-bitstring notification and writes
 * them as bit strings under context tags 0 and 1.
 */
package com.callazo.green.comm.objects.structures.notification;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.objects.structures.EventTypeValues;
import com.callazo.green.commbase.api.CommException;

public class ChangeOfBitstring extends Notification
{
    private boolean[] referenced_bitstring;

    public ChangeOfBitstring(boolean[] referenced_bitstring, boolean status[]) {
        super(EventTypeValues.CHANGE_OF_BITSTRING);
        this.referenced_bitstring = referenced_bitstring;
        this.status = status;
    }

	@Override
	protected void encodeContent(ASNBuffer buf) throws CommException {
		// Both arrays are written as given; neither is checked for null or length.
		buf.encodeBitString( 0, referenced_bitstring);
		buf.encodeBitString( 1, status);
	}
}
