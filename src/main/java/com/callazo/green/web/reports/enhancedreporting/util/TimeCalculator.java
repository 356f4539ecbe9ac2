/*
 * Computes start and end timestamps that bracket a calendar period: a day, week, month, year,
 * named month or named weekday, shifted by an integer offset from a base time. The bounds are
 * returned as "yyyy/MM/dd HH:mm:ss zzz" strings. A static table maps each unit key to the field
 * the offset is added to, an optional field to pin (month or weekday), and the finer fields that
 * are set to their minimum for the start and their actual maximum for the end. Both constructors
 * compute the bounds at once, and the time-of-day setters and advanceEndOneDay then change them in
 * place.
 */
package com.callazo.green.web.reports.enhancedreporting.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class TimeCalculator
{
    /**
     * One table row: offsetConstant receives the offset, maxMinSet lists the fields to reset in
     * finest-first order, and calendarFieldValue (-1 for none) is written into calendarField after
     * the offset is added.
     */
    private static class TimeMetrics
	{
		protected TimeMetrics(int offsetConstant, int[] maxMinSet, int calendarFieldValue, int calendarField)
		{
			this.offsetConstant = offsetConstant;
			this.maxMinSet = maxMinSet;
			this.calendarFieldValue = calendarFieldValue;
			this.calendarField = calendarField;
		}

		protected int offsetConstant;
		protected int[] maxMinSet;
		protected int calendarFieldValue;
		protected int calendarField;

	}

	/**
	 * Filled once in the static block and only read after that; the keys are the accepted units
	 * strings.
	 */
	static HashMap timeMetricsMap = new HashMap();
	private static final String todFormat = "HH:mm:ss";
	private static final String dateFormat = "yyyy/MM/dd HH:mm:ss zzz";

	/**
	 * Holds the current time, or relativeStartingPoint when the second constructor is used;
	 * computeTimes works on clones so this value is never changed.
	 */
	Calendar baseCalendar;
	Calendar calStartTime;
    Calendar calEndTime;
    SimpleDateFormat formatter;
	String units;
	String offset;

	static
	{
		int[] secMinHour = new int[] {Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY};
		int[] secMinHourWeekday = new int[] {Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DAY_OF_WEEK};
		int[] secMinHourDay = new int[] {Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DAY_OF_MONTH};
		int[] secMinHourDayMonth = new int[] {Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DAY_OF_MONTH, Calendar.MONTH};


		// calendarField is unused (0) where calendarFieldValue is -1
		timeMetricsMap.put("day", new TimeMetrics(Calendar.DAY_OF_YEAR, secMinHour, -1, 0));
		// DAY_OF_WEEK in the reset set runs from its minimum 1 (Sunday) to its maximum 7
		// (Saturday), so a week always spans Sunday 00:00:00 to Saturday 23:59:59.
		timeMetricsMap.put("week", new TimeMetrics(Calendar.WEEK_OF_YEAR, secMinHourWeekday, -1, Calendar.DAY_OF_WEEK));
		timeMetricsMap.put("month", new TimeMetrics(Calendar.MONTH, secMinHourDay, -1, 0));
		timeMetricsMap.put("year", new TimeMetrics(Calendar.YEAR, secMinHourDayMonth, -1, 0));
		// For a named month the offset counts years, then the month is pinned, and DAY_OF_MONTH in
		// the set widens the range to the whole month.
		timeMetricsMap.put("jan", new TimeMetrics(Calendar.YEAR, secMinHourDay, Calendar.JANUARY, Calendar.MONTH));
		timeMetricsMap.put("feb", new TimeMetrics(Calendar.YEAR, secMinHourDay, Calendar.FEBRUARY, Calendar.MONTH));
		timeMetricsMap.put("mar", new TimeMetrics(Calendar.YEAR, secMinHourDay, Calendar.MARCH, Calendar.MONTH));
		timeMetricsMap.put("apr", new TimeMetrics(Calendar.YEAR, secMinHourDay, Calendar.APRIL, Calendar.MONTH));
		timeMetricsMap.put("may", new TimeMetrics(Calendar.YEAR, secMinHourDay, Calendar.MAY, Calendar.MONTH));
		timeMetricsMap.put("jun", new TimeMetrics(Calendar.YEAR, secMinHourDay, Calendar.JUNE, Calendar.MONTH));
		timeMetricsMap.put("jul", new TimeMetrics(Calendar.YEAR, secMinHourDay, Calendar.JULY, Calendar.MONTH));
		timeMetricsMap.put("aug", new TimeMetrics(Calendar.YEAR, secMinHourDay, Calendar.AUGUST, Calendar.MONTH));
		timeMetricsMap.put("sep", new TimeMetrics(Calendar.YEAR, secMinHourDay, Calendar.SEPTEMBER, Calendar.MONTH));
		timeMetricsMap.put("oct", new TimeMetrics(Calendar.YEAR, secMinHourDay, Calendar.OCTOBER, Calendar.MONTH));
		timeMetricsMap.put("nov", new TimeMetrics(Calendar.YEAR, secMinHourDay, Calendar.NOVEMBER, Calendar.MONTH));
		timeMetricsMap.put("dec", new TimeMetrics(Calendar.YEAR, secMinHourDay, Calendar.DECEMBER, Calendar.MONTH));
		// For a weekday the offset counts weeks, then the day is pinned inside that week, and only
		// the time fields are reset, so the range is that one day.
		timeMetricsMap.put("sun", new TimeMetrics(Calendar.WEEK_OF_YEAR, secMinHour, Calendar.SUNDAY, Calendar.DAY_OF_WEEK));
		timeMetricsMap.put("mon", new TimeMetrics(Calendar.WEEK_OF_YEAR, secMinHour, Calendar.MONDAY, Calendar.DAY_OF_WEEK));
		timeMetricsMap.put("tue", new TimeMetrics(Calendar.WEEK_OF_YEAR, secMinHour, Calendar.TUESDAY, Calendar.DAY_OF_WEEK));
		timeMetricsMap.put("wed", new TimeMetrics(Calendar.WEEK_OF_YEAR, secMinHour, Calendar.WEDNESDAY, Calendar.DAY_OF_WEEK));
		timeMetricsMap.put("thu", new TimeMetrics(Calendar.WEEK_OF_YEAR, secMinHour, Calendar.THURSDAY, Calendar.DAY_OF_WEEK));
		timeMetricsMap.put("fri", new TimeMetrics(Calendar.WEEK_OF_YEAR, secMinHour, Calendar.FRIDAY, Calendar.DAY_OF_WEEK));
		timeMetricsMap.put("sat", new TimeMetrics(Calendar.WEEK_OF_YEAR, secMinHour, Calendar.SATURDAY, Calendar.DAY_OF_WEEK));

	}

	public TimeCalculator(String units, String offset)
	{
		this.units = units;
		this.offset = offset;

        init();
        computeTimes(units, offset);
	}

	public TimeCalculator(Date relativeStartingPoint, String units, String offset)
	{
		this.units = units;
		this.offset = offset;

        init();
		// Must run after init(), which sets baseCalendar to the current time.
		baseCalendar.setTime(relativeStartingPoint);
        computeTimes(units, offset);
	}

	private void init()
	{
        formatter = new SimpleDateFormat(dateFormat);
		baseCalendar = Calendar.getInstance();
	}

	private void computeTimes(String units, String offset)
	{
		// Unknown units leave calStartTime/calEndTime null, so the getters and toString then throw
		// NullPointerException; a non-numeric offset throws NumberFormatException.
		TimeMetrics tm = (TimeMetrics) timeMetricsMap.get(units);
		if (tm != null)
		{
			Calendar now = (Calendar) baseCalendar.clone();
			// Example: "month" with "-2" moves back two months, and the loop then gives day 1
			// 00:00:00 as the start and that month's last day 23:59:59 as the end.
			now.add(tm.offsetConstant, Integer.parseInt(offset));    // Offset is -1, -2, -3, etc to get Week starting 1 week ago
			if (tm.calendarFieldValue != -1)
			{
				now.set(tm.calendarField, tm.calendarFieldValue);
			}

			calStartTime = (Calendar) now.clone();
			calEndTime = (Calendar) now.clone();

			int i;
			// Goes coarsest field first, so for "year" MONTH is set to December before
			// DAY_OF_MONTH's actual maximum is read, giving 31 rather than the base month's
			// length.
			for(i = tm.maxMinSet.length - 1; i >= 0; i--)
			{
				calStartTime.set(tm.maxMinSet[i], calStartTime.getMinimum(tm.maxMinSet[i]));
				calEndTime.set(tm.maxMinSet[i], calEndTime.getActualMaximum(tm.maxMinSet[i]));
			}

		}
	}

	public void advanceEndOneDay()
	{
		// Moves only the end bound; each call adds one more calendar day.
		calEndTime.add(Calendar.DAY_OF_MONTH, 1);
	}

	public String getStartTime()
	{
		return formatter.format(calStartTime.getTime());
	}

    public String getEndTime()
    {
        return formatter.format(calEndTime.getTime());
    }

	/**
	 * Ignored unless units is "day" or a weekday key, and an unparseable string leaves the start
	 * unchanged without any error.
	 */
	public void setBeginningTimeOfDay(String beginningTimeOfDay)
	{
		if (isADay(units))
		{


			SimpleDateFormat todFormatter = new SimpleDateFormat(todFormat);
			try
			{
				todFormatter.parse(beginningTimeOfDay);
				// After parse(), the formatter's own Calendar holds the parsed fields; for example
				// "09:45:15" sets hour 9, minute 45 and second 15.
				calStartTime.set(Calendar.HOUR_OF_DAY, todFormatter.getCalendar().get(Calendar.HOUR_OF_DAY));
				calStartTime.set(Calendar.MINUTE, todFormatter.getCalendar().get(Calendar.MINUTE));
				calStartTime.set(Calendar.SECOND, todFormatter.getCalendar().get(Calendar.SECOND));

			}
			catch (ParseException pe)
			{

			}

		}
	}

	/**
	 * Same rules as setBeginningTimeOfDay, applied to the end bound.
	 */
	public void setEndingTimeOfDay(String endingTimeOfDay)
	{
		if (isADay(units))
		{


			SimpleDateFormat todFormatter = new SimpleDateFormat(todFormat);
			try
			{
				todFormatter.parse(endingTimeOfDay);
				calEndTime.set(Calendar.HOUR_OF_DAY, todFormatter.getCalendar().get(Calendar.HOUR_OF_DAY));
				calEndTime.set(Calendar.MINUTE, todFormatter.getCalendar().get(Calendar.MINUTE));
				calEndTime.set(Calendar.SECOND, todFormatter.getCalendar().get(Calendar.SECOND));

			}
			catch (ParseException pe)
			{

			}

		}
	}

	public String toString()
	{
		return "Base Time:[" + formatter.format(baseCalendar.getTime()) + "] Units:[" + units + "] Offset:[" + offset +
				"] StartTime:[" + getStartTime() + "] endTime:[" + getEndTime() + "]";
	}

	public boolean isADay()
	{
		return isADay(units);
	}

	/**
	 * True only for "day" and the seven weekday keys; a null unit throws NullPointerException.
	 */
	private boolean isADay(String unit)
	{
		return unit.equals("day") ||
				unit.equals("mon") ||
				unit.equals("tue") ||
				unit.equals("wed") ||
				unit.equals("thu") ||
				unit.equals("fri") ||
				unit.equals("sat") ||
				unit.equals("sun");

	}

	/**
	 * Splits on single spaces and multiplies the first token by 3600, 60 or 1 according to the
	 * second, case-insensitive; for example "4 HOURS" gives 14400. A missing or unknown unit keeps
	 * the multiplier at 1, and a non-numeric value gives -1 times the multiplier, so "x MINUTES"
	 * gives -60.
	 */
	public static int intervalStringToSeconds(String secHourMinTimeString)
	{

		/* Handle the following intervals "2 SECONDS", "3 MINUTES", and "4 HOURS" and spit back the
		interval in terms of seconds.
		*/

		int multiplier = 1;
		int timeValue = -1;
		String[] valueUnit = secHourMinTimeString.split(" ");
		if (valueUnit.length >= 1 && valueUnit[0] != null)
		{
			try
			{
				timeValue = Integer.parseInt(valueUnit[0]);
			}
			catch (NumberFormatException nfe)
			{
				// leave timeValue at -1
			}

		}

		if (valueUnit.length >= 2 && valueUnit[1] != null)
		{
			if (valueUnit[1].equalsIgnoreCase("hours"))
			{
				multiplier = 60 * 60;
			}
			else if (valueUnit[1].equalsIgnoreCase("minutes"))
			{
				multiplier = 60;
			}
			else if (valueUnit[1].equalsIgnoreCase("seconds"))
			{
				multiplier = 1;
			}

		}

		return timeValue * multiplier;
	}


	/**
	 * Prints sample ranges relative to the current time; the output changes from run to run.
	 */
	public static void main(String[] args)
	{
		// just for testing
		TimeCalculator tc = new TimeCalculator("day", "-2");
		System.out.println(tc);

		tc = new TimeCalculator("day", "-5");


		tc.setBeginningTimeOfDay("09:45:15");
		tc.setEndingTimeOfDay("16:23:34");
		System.out.println(tc);

		tc = new TimeCalculator("day", "-6");


		tc.setBeginningTimeOfDay("00:00:15");
		tc.setEndingTimeOfDay("11:59:59");
		System.out.println(tc);


		tc = new TimeCalculator("month", "-2");
		System.out.println(tc);

		tc = new TimeCalculator("year", "-2");
		System.out.println(tc);

		tc = new TimeCalculator("jan", "-1");
		System.out.println(tc);

		tc = new TimeCalculator("feb", "-2");
		System.out.println(tc);

		tc = new TimeCalculator("feb", "-3");
		System.out.println(tc);
		tc = new TimeCalculator("feb", "-4");
		System.out.println(tc);

		tc = new TimeCalculator("feb", "-5");
		System.out.println(tc);

		tc = new TimeCalculator("feb", "-6");
		System.out.println(tc);

		tc = new TimeCalculator("feb", "-7");
		System.out.println(tc);

		tc = new TimeCalculator("feb", "-8");
		System.out.println(tc);

		tc = new TimeCalculator("mar", "-3");
		System.out.println(tc);


		tc = new TimeCalculator("apr", "-4");
		System.out.println(tc);

		tc = new TimeCalculator("may", "-5");
		System.out.println(tc);

		tc = new TimeCalculator("jun", "-2");
		System.out.println(tc);

		tc = new TimeCalculator("jul", "-2");
		System.out.println(tc);

		tc = new TimeCalculator("aug", "-2");
		System.out.println(tc);

		tc = new TimeCalculator("sep", "-2");
		System.out.println(tc);

		tc = new TimeCalculator("oct", "-2");
		System.out.println(tc);

		tc = new TimeCalculator("nov", "-2");
		System.out.println(tc);

		tc = new TimeCalculator("dec", "0");
		System.out.println(tc);

		tc = new TimeCalculator("sun", "-1");
		System.out.println(tc);

		tc = new TimeCalculator("sun", "0");
		System.out.println(tc);

		tc = new TimeCalculator("fri", "0");
		System.out.println(tc);

		tc = new TimeCalculator("week", "-1");
		System.out.println(tc);

		tc = new TimeCalculator("week", "0");
		System.out.println(tc);

	}

}
