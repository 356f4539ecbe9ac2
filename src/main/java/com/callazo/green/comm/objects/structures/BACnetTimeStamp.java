/*
 * Holds one of three timestamp alternatives (a time, a sequence number or a date-time), selected
 * by the public field choice, and encodes it inside an opening and closing tag pair of this
 * object's context. encodeProperty writes only the alternative named by choice. decodeProperty
 * checks which of tags 0, 1 or 2 comes next and sets choice to match. setDateTime fills the
 * date-time alternative from a java.util.Date through CJTimeStamp.
 */
package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.objects.primitives.AbstractEncodable;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTimeStamp;

import java.util.Date;

public class BACnetTimeStamp extends AbstractEncodable
{
/**
 * Defaults to 2, the date-time alternative; any value other than 0, 1 or 2 encodes an empty
 * open/close pair.
 */
public int choice = 2;
public BACnetTime time = new BACnetTime();
public int sequenceNumber;
public BACnetDateTime dateTime = new BACnetDateTime();

//-------------------------------------------------------------------------------
public BACnetTimeStamp()
	{
	}
//-------------------------------------------------------------------------------
public BACnetTimeStamp(int context, boolean can_be_context)
	{
	super(context, can_be_context);
	}

//-------------------------------------------------------------------------------
public void setDateTime(Date current)
	{
	choice = 2;
	CJTimeStamp ts = new CJTimeStamp(current);
	dateTime.date = new BACnetDate(ts.getDateAsASN());
	// The time half comes from the same CJTimeStamp as the date, so both parts describe one
	// instant.
	dateTime.time = new BACnetTime(ts.getTimeAsASN());
	}
//-------------------------------------------------------------------------------
@Override
public void encodeProperty(ASNBuffer buf) throws CommException
	{
	buf.encodeOpen(context);
	switch (choice)
		{
		case 0:
			// Encodes time's content under an explicit tag 0 instead of calling
			// time.encodeProperty, which would use time's own context.
			buf.encodeTime(0, time.getTime().toASN(), 4);
			break;

		case 1:
			buf.encodeUnsigned(1, sequenceNumber);
			break;

		case 2:
			buf.encodeOpen(2);
			// The nested date-time writes its own parts between the opening and closing tag 2.
			dateTime.encodeProperty(buf);
			buf.encodeClose(2);
			break;
		}
	buf.encodeClose(context);
	}

//-------------------------------------------------------------------------------
@Override
public void decodeProperty(ASNBuffer buf) throws CommException
	{
	buf.decodeOpen(context);
	// If none of tags 0 to 2 follows the opening tag, choice and the fields keep their values and
	// only the closing tag is consumed.
	if (buf.isContext(0))
		{
		choice=0;
		time = new BACnetTime(buf.decodeTime(0));
		}
	else if (buf.isContext(1))
		{
		choice = 1;
		sequenceNumber = buf.decodeUnsigned(1);
		}
	else if (buf.isContext(2))
		{
		choice = 2;
		buf.decodeOpen(2);
		dateTime = new BACnetDateTime();
		dateTime.decodeProperty(buf);
		buf.decodeClose(2);
		}
	buf.decodeClose(context);
	}

@Override
public String toString()
	{
	// Always prints the date-time parts, even when choice is 0 or 1.
	return "TIMESTAMP:" + dateTime.date + " " + dateTime.time;
	}
}
