/*
 * Formats event record fields for display, using the locale, text resources and session settings
 * carried by an EventContext. createToDoString picks a label for the pending action. getTimestamp
 * builds a date-time string whose field order and separator come from the locale.
 */
package com.callazo.green.web.events;

import com.callazo.green.common.LocaleSpecificInfo;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.event.CoreEventRecord;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class FormattedEventRecord
{

	public static String createToDoString(CoreEventRecord eventRecord, EventContext eventContext)
	{
		PropertyResource pr = eventContext.getPr();
		// The checks run in this order, so an event waiting for acknowledgement shows Acknowledge
		// even if it is also waiting for normal or is closed. With no flag set the result is an
		// empty string.
		if(eventRecord.getAckPending())
		{
			return pr.lookup("Acknowledge");
		}
		if(eventRecord.getReturnPending())
		{
			return pr.lookup("Waiting_for_Normal");
		}
		if(eventRecord.getClosed())
		{
			// In the lvl5 pages a closed event yields an image path instead of text.
			if(eventContext.isLvl5())
				return "/_common/lvl5/events/graphics/completed.gif";
			return pr.lookup("Closed");
		}
		
		return "";
	}

	public static String getTimestamp(Date srcTime, EventContext eventContext)
	{
		PropertyResource pr = eventContext.getPr();
		LocaleSpecificInfo lsi = eventContext.getLsi();
		GregorianCalendar genTime = new GregorianCalendar();
		genTime.setTime(srcTime);
		
		StringBuffer buff = new StringBuffer();
		int monthPos = lsi.getMonthPos();
		int datePos  = lsi.getDatePos();
		int yearPos  = lsi.getYearPos();

		boolean timeFormat = eventContext.getSession().uses12HourTimeFormat();

		String dateSep = lsi.getMediumDateDilimiter();

		// Each locale position is an index into this array, so positions 0, 1 and 2 for month, day
		// and year print the month first. Calendar month index 2 becomes 3 and is padded to "03".
		String dateArray[] = new String[3];

		int month = genTime.get(Calendar.MONTH) + 1;
		String monthStr = (month<10 ? "0" : "") + month;
		dateArray[monthPos] = monthStr;

		int date = genTime.get(Calendar.DAY_OF_MONTH);
		String dateStr = (date<10 ? "0" : "") + date;
		dateArray[datePos] = dateStr;

		String yearStr = Integer.toString(genTime.get(Calendar.YEAR));
		dateArray[yearPos] = yearStr;
			
		buff.append(dateArray[0]);
		buff.append(dateSep);
		buff.append(dateArray[1]);
		buff.append(dateSep);
		buff.append(dateArray[2]);
		buff.append(" ");
		int hour;
		if(timeFormat)
			hour = genTime.get(Calendar.HOUR);
		else
			hour = genTime.get(Calendar.HOUR_OF_DAY);
		// Calendar.HOUR gives 0 for the hour after midnight or noon, which 12-hour mode shows as
		// 12. For example, 14:07:09 prints as "02:07:09" with the PM text appended directly, with
		// no space.
		if ( hour == 0 && timeFormat)
		    hour = 12;
		    
		int ampm = genTime.get(Calendar.AM_PM);
		if (hour < 10)
			buff.append("0");
		buff.append(hour);
		buff.append(":");
		
		int minute = genTime.get(Calendar.MINUTE);
		if (minute < 10)
			buff.append("0");
		buff.append(minute);
		buff.append(":");

		int second = genTime.get(Calendar.SECOND);
		if (second < 10)
			buff.append("0");
		buff.append(second);
		if(timeFormat)
		{
			if (ampm == Calendar.PM)
				buff.append(pr.lookup("PM"));
			else
				buff.append(pr.lookup("AM"));
		}
		
		return buff.toString();
	}
}
