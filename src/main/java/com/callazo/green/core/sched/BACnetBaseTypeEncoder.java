package com.callazo.green.core.sched;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDateNode;
import com.callazo.green.core.data.CoreEnumeratedNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleCalendarNode;
import com.callazo.green.core.data.CoreScheduleDateNode;
import com.callazo.green.core.data.CoreScheduleDatedWeeklyNode;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.CoreScheduleWildcardNode;
import com.callazo.green.core.data.DatedSchedule;

import java.util.Calendar;
import java.util.List;

/**
 * BACnetBaseTypeEncoder: encoder for schedule/calendar objects.
 */
public class BACnetBaseTypeEncoder
{
	private static final CJTrace trace = new CJTrace(BACnetBaseTypeEncoder.class);

	private static byte[] nullTimeBytes = new byte[] {0, 0, 0, 0};
	private static byte[] timeBytes23_59_59_99 = new byte[]{23,59,59,99};


    /**
     * Only boolean (as enumerated 0/1) and enumerated (as unsigned) nodes can be encoded; every
     * other type, and an unreadable value, ends in an invalid-datatype BACnet error.
     */
    private static ASNBuffer encodeAny(final int offset, final CoreNode node, ASNBuffer buffer) throws CommException
	{
		try
		{
			switch (node.getNodeType())
			{
				case 401:
					final boolean boolvalue = ((CoreBooleanNode) node).getValue();
					buffer.encodeEnumerated(offset, boolvalue ? 1 : 0);
					break;
				case 409:
					buffer.encodeUnsigned(offset, ((CoreEnumeratedNode) node).getValue());
					break;
				default:
					if (trace.general) trace.info("Can't encode this type node: "+node.toString());
					throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_DATATYPE, "", -1, -1, -1, -1, -1);
			}
			return buffer;
		}
		catch (CJDataValueException e)
		{
			if (trace.general) trace.error("Value in node is not valid.  Could not encode.", e);
		}
			  // Reached only when the value read failed; the catch block just traces the error and
			  // falls through to this throw.
			  throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_DATATYPE, "", -1, -1, -1, -1, -1);
	}


	/**
	 * An offset of -1 means no context wrapper, so the time-value is written without open/close
	 * tags. A null value node is encoded as a BACnet Null.
	 */
	private static ASNBuffer encodeTimeValue(int offset,  byte[] timeBytes, CoreNode valueNode, ASNBuffer buffer) throws CommException
	{
		// Setup TimeValue
		if (offset != -1)buffer.encodeOpen(offset);

		buffer.encodeTime(-1, timeBytes, timeBytes.length);
		if (valueNode != null)
		{
			buffer = encodeAny(-1, valueNode, buffer);
		}
		else
		{
			buffer.encodeNull(-1);
		}
		//Close TimeValue
		if (offset != -1)buffer.encodeClose(offset);
		return buffer;
	}

	private static ASNBuffer encodeTransition(int offset, Transition t, ASNBuffer buffer) throws CommException
	{
		return encodeTimeValue(offset, t.timeToASN(), t.getValue(), buffer);
	}

    /**
     * Encodes a list of transitions as a daily schedule (list of time-values).
     */
	private static ASNBuffer encodeDailyScheduleHelper(final int offset, List transitions, ASNBuffer buffer, boolean specialEvents) throws CommException
	{
		//First check if we are already encoded in an open/close for the context
		if (offset!=-1)  buffer.encodeOpen(offset);

		//Encode list of Time Values
		CoreNode lastValue = null;
		// The inner offset stays -1, so each time-value is written untagged inside the list.
		for (int i=0, o=-1; i<transitions.size(); i++)
		{
			Transition t = (Transition)transitions.get(i);
			lastValue = t.getValue();
            //process list of time-values
			buffer = encodeTransition(o, (Transition)transitions.get(i), buffer);
		}
		// Closes the day with 23:59:59.99 → Null so the last transition's value holds until
		// midnight. An empty transition list adds nothing.
		if (specialEvents && lastValue != null)
		{
			//add a "time=23:59:59:99, value=NULL" only for special events
            //This transition will make the last transition of the day get its value all the way through midnight
			buffer.encodeTime(-1, timeBytes23_59_59_99, timeBytes23_59_59_99.length);
			buffer.encodeNull(-1);
		}

		if (offset!=-1) buffer.encodeClose(offset);
		return buffer;
	}

	private static void encodeCalendarEntryAsDate(int offset, CJDateContent dc, ASNBuffer buffer) throws CommException
	{
		if (offset != -1  ) buffer.encodeOpen(offset);
		byte[] date = dc.toASN();
		buffer.encodeDate(0, date, date.length);
		if (offset != -1) buffer.encodeClose(offset);
	}

	private static void encodeCalendarEntryAsDateRange(int offset, CJDateContent startdc, CJDateContent enddc, ASNBuffer buffer) throws CommException
	{
		if (offset != -1) buffer.encodeOpen(offset);
		buffer.encodeOpen(1);
		byte[] startDate = startdc.toASN();
		buffer.encodeDate(-1, startDate, startDate.length);
		byte[] endDate = enddc.toASN();
		buffer.encodeDate(-1, endDate, endDate.length);
		buffer.encodeClose(1);
		if (offset != -1) buffer.encodeClose(offset);

	}

	private static void encodeCalendarEntryAsDateRangeDaysOfWeek(final int offset, CJDateContent startdc, CJDateContent enddc, final String daysOfWeek, ASNBuffer buffer) throws CommException
	{
		if (offset != -1) buffer.encodeOpen(offset);

		buffer.encodeOpen(14);
		byte[] startDate = startdc.toASN();
		buffer.encodeDate(-1, startDate, startDate.length);
		byte[] endDate = enddc.toASN();
		buffer.encodeDate(-1, endDate, endDate.length);
        //daysOfWeek is expected with its leading '0' already trimmed off by the caller
		buffer.encodeBitStringFromString(-1, daysOfWeek);
        buffer.encodeClose(14);

		if (offset != -1) buffer.encodeClose(offset);
	}

		private static ASNBuffer encodeCalendarEntryAsWeekNDay(int offset, CJDateContent dateContent, int week, ASNBuffer buffer) throws CommException
		{
			if (offset != -1) buffer.encodeOpen(offset);

			byte[] weekNDay = new byte[3];
			// A zero month, week or day-of-week becomes 0xFF, the BACnet "any" wildcard, so a
			// month 0, week 2, day 0 entry becomes {0xFF, 2, 0xFF}.
			weekNDay[0] = (byte) (dateContent.month != 0 ? dateContent.month : 0xFF);	  //255
			weekNDay[1] =  (byte) (week != 0 ? week : 0xFF);  //255
			weekNDay[2] =  (byte) (dateContent.dayOfWeek != 0 ? dateContent.dayOfWeek : 0xFF);  //255
			buffer.encodeOctetString(2, weekNDay, weekNDay.length);

			if (offset != -1) buffer.encodeClose(offset);
			return buffer;
		}

	private static ASNBuffer encodeCalendarEntry(int offset, CoreNode parent, ASNBuffer buffer) throws CommException
	{

		int nodeType = parent.getNodeType();
		switch(nodeType)
		{
			case 410:
			{
                try
                {
                    // If the date value cannot be read, the error is only traced and no calendar
                    // entry is written, so the encoding continues without it.
                    encodeCalendarEntryAsDate(offset, ((CoreDateNode)parent).getValue(), buffer);
                }
                catch (CJDataValueException e)
                {
                    if (trace.general)trace.error("Could not get value out of node: " + parent, e);
                }
            }
				break;
			case 21:
				encodeCalendarEntryAsDate(offset, ((CoreScheduleDateNode)parent).getDate(), buffer);
				break;
			case 51:
				try
				{
					CJDateContent startdc = ((DatedSchedule)parent).getStartDate();
					CJDateContent enddc = ((DatedSchedule)parent).getEndDate();
					String daysOfWeek = ((CoreScheduleDatedWeeklyNode)parent).getBitString();
					//Trim off the first character of the bit string
					encodeCalendarEntryAsDateRangeDaysOfWeek(offset, startdc, enddc, daysOfWeek.substring(1), buffer);
				}
				catch (CJException e)
				{
					if (trace.general)trace.error("Exception occurred when getting start or end "+
														"date or daysOfWeek ", e);
					throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_DATATYPE, "", -1, -1, -1, -1, -1);
				}
				 break;

			case 22:

				try
				{
				    CJDateContent startdc = ((DatedSchedule)parent).getStartDate();
					CJDateContent enddc = ((DatedSchedule)parent).getEndDate();
					encodeCalendarEntryAsDateRange(offset, startdc, enddc, buffer);
				}
				catch (CJException e)
				{
					if (trace.general)trace.error("encodeDateRange: Exception occurred when getting start or end date", e);
					throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_DATATYPE, "", -1, -1, -1, -1, -1);
				}
				break;
			case 25:  	// Wildcard entry

				int week = ((CoreScheduleWildcardNode)parent).getWeekOfMonth();
				int day = ((CoreScheduleWildcardNode)parent).getDate().day;

				/*
				* check day first
				*/
				if (day != 0)
				{
						//a specific day is set, so encode as a date
						CJDateContent d = ((CoreScheduleWildcardNode)parent).getDate();
						encodeCalendarEntryAsDate(offset, d, buffer);
				}
				else
				{
					//No day set: encode as week-n-day, including the month
					CJDateContent  dateContent = ((CoreScheduleWildcardNode)parent).getDate();
					buffer = encodeCalendarEntryAsWeekNDay(offset, dateContent, week, buffer);
				}
				break;
			// Unknown node types write no calendar entry at all, so the buffer holds only what was
			// written earlier.
			default:
				break;
		}
		return buffer;
	}

	public static ASNBuffer encodeEmptyDailySchedule() throws CommException
	{
		ASNBuffer buffer = new ASNBuffer(5);
		buffer.encodeOpen(0);

		//No list of values to encode here

		buffer.encodeClose(0);
		return buffer;
	}

	public static ASNBuffer encodeDailySchedule(DailyScheduleEntry daily) throws CommException
	{
		ASNBuffer buffer = new ASNBuffer(300);

		//encode list of time-values
		return encodeDailyScheduleHelper(0, daily.getTransitions(), buffer, false);

 	}

	 /**
	  * When skipDefaultValue is true the result is an empty open/close pair; otherwise it holds a
	  * single 00:00:00.00 time-value.
	  */
	 public static ASNBuffer encodeDefaultDailySchedule(CoreNode valueNode, boolean skipDefaultValue) throws CommException
	 {
		 ASNBuffer buffer = new ASNBuffer(12);
		 buffer.encodeOpen(0);

		 // Skip the default time-value when requested
		 if (!skipDefaultValue)
		 {
			 byte[] timeBytes = nullTimeBytes;
			 buffer = encodeTimeValue(-1, timeBytes, valueNode, buffer);
		 }
		 buffer.encodeClose(0);
		 return buffer;
	}

	/**
	 * Encode a special event.  We need to assemble the following:
	 *
	 * Week Schedule (Calendar, Date, Date Range, Week N Day)  // Calendar Entry, Week Schedule, Date Range, Week N Day
	 * Time Value Entries  (Always get encoded as DailyScheduleEntry - same value the whole day)
	 * Event Priority 0-15
	 * @param schedNode
	 * @param priority
	 * @return an ASN Buffer
	 * @throws CJServiceException
	 */


	public static ASNBuffer encodeSpecialEvent (CoreNode schedNode, int priority) throws  CJServiceException, CommException
	{
        ASNBuffer buffer;
        int size = 500;
        buffer = new ASNBuffer(size);

		//Let's start with the following considerations:
		int nodeType = schedNode.getNodeType();
		switch (nodeType)
		{
			// Calendar nodes are encoded as an object reference with context 1 before the
			// calendar-entry switch; that switch has no case for this type and writes nothing
			// more.
			case 20: // We can't use just the schedule, we need a set of exception dates.
				throw new CJServiceException("Node is a weekly node, we can't encode it as a special event");
			case 23:
					try
					{
						int objid = ((CoreScheduleCalendarNode)schedNode).getCalObjId();
						buffer.encodeObjectId(1, objid);
					}
					catch (CJDataValueException e)
					{
						throw new CJServiceException("Cannot get calendar schedule object ID at "+schedNode.getPath()+ " : " + e.getMessage());
					}
					break;
			case 24:
			    throw new CJServiceException("Can not encode a special event type of SCLIST.  Need to pass in each child.");
			default:
			    break;
		}

		//Encode as a calendar-entry
		buffer = encodeCalendarEntry( 0, schedNode, buffer);


		//Need to encode the  Daily Schedule - from schedule
        //for a date entry node, the schedule node is its parent
        if (nodeType == 410)
        {
            // Date nodes hold no transitions themselves, so transitions come from the parent
            // schedule.
            schedNode = schedNode.getParent();
        }
        List transitions =  ((CoreScheduleNode)schedNode).getEffectiveTransitions(null);
		buffer = encodeDailyScheduleHelper(2, transitions, buffer,  true);

		//Encode an unsigned value (event priority)
		buffer.encodeUnsigned(3, priority);
		return buffer;

	}

    public static ASNBuffer encodeContinuousEvent(final CoreNode parent, final int priority, CJDateContent startDate, CJDateContent endDate) throws CJException
    {
        if (parent.getNodeType() != 50)
        {
            throw new CJServiceException("Node must be continuous type. " + parent);
        }

        int size = 500;
        ASNBuffer buffer = new ASNBuffer(size);

        if (endDate == null && startDate == null)
        {
            throw new CJServiceException("Invalid use of Continues encoding.  One or both" +
                                             " of the two dates must be specified. ");
        }
        else if (startDate != null && endDate != null)
        {
            //Encode the range from the day after the start date to the day before the end date
            Calendar cal = startDate.toCalendar();
            cal.add(Calendar.DATE, 1);
            CJDateContent startdc = CJDateContent.fromCalendar(cal);

            cal = endDate.toCalendar();
            cal.add(Calendar.DATE, -1);
            CJDateContent enddc = CJDateContent.fromCalendar(cal);
 
            encodeCalendarEntryAsDateRange(0, startdc, enddc, buffer);

            //Need to encode the  Daily Schedule
            List transitions =  ((CoreScheduleNode)parent).getEffectiveTransitions(startdc);
            buffer = encodeDailyScheduleHelper(2, transitions, buffer,  true);
        }
        else //If only one date is passed in...
        {
            CJDateContent enteredDate = startDate;
            if (enteredDate == null)
            {
                enteredDate = endDate;
            }
            encodeCalendarEntryAsDate(0, enteredDate, buffer);
            //Need to encode the  Daily Schedule
            List transitions =  ((CoreScheduleNode)parent).getEffectiveTransitions(enteredDate);
            buffer = encodeDailyScheduleHelper(2, transitions, buffer,  true);
        }

	    //Encode an unsigned value (event priority)
	    buffer.encodeUnsigned(3, priority);
	    return buffer;
    }
}
