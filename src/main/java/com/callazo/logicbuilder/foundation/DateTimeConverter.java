/*
 * Turns day counts since the start of 1980 into day, month and year, and minute counts into hours
 * and minutes, with a string form of each.
 */
package com.callazo.logicbuilder.foundation;

public class DateTimeConverter {

	private static int EIKON_EPOCH = 1980;
	private static int DAYS_IN_YEAR = 365;
	private static int JAN = 31, MAR = 31,MAY = 31, JUL = 31, AUG = 31, OCT = 31, DEC = 31;
	private static int APR = 30, JUN = 30, SEP = 30, NOV = 30;
	private static int FEB = 28;
	
	private static int[] MONTHS = { JAN, FEB, MAR, APR, MAY, JUN, JUL, AUG, SEP, OCT, NOV, DEC };
	private static String[] MONTH = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };
	
	public DateTimeConverter(){
		
	}
	
	public String convertDateAsString(int dateAsInt){
		DateInfo dateInfo = convertDateAsDateInfo(dateAsInt);
		return "* "+dateInfo.day+" "+MONTH[dateInfo.month-1]+" "+dateInfo.year;
	}
	
	public DateInfo convertDateAsDateInfo(int dateAsInt){
		DateInfo dateInfo;
		int day, month, year;
		day = month = 0;
		year = EIKON_EPOCH;

		// Strips whole years, taking 366 days for years divisible by 4. For 400, 1980 takes 366,
		// leaving 34 in 1981. January takes 31, leaving 3, which is below February's 28, so the
		// result is day 3, month 2, year 1981.
		int innerDaysInt = dateAsInt;
		// leap years hold one extra day
		while (innerDaysInt >= DAYS_IN_YEAR + (year % 4 == 0 ? 1 : 0)){
			innerDaysInt -= DAYS_IN_YEAR;
			if (year % 4 == 0) innerDaysInt--;
			year++;
		}
		
		for (int index = 0; index < MONTHS.length; index++){
			month++;
			int daysInMonth = MONTHS[index];
			if ((year % 4 == 0) && (index == 1))
				daysInMonth++;
			if (innerDaysInt < daysInMonth)
				break;
			innerDaysInt -= daysInMonth;
		}
		// The leftover count is used as is, so input 0 gives day 0, month 1, year 1980.
		day = innerDaysInt;

		dateInfo = new DateInfo();
		dateInfo.day = day;
		dateInfo.month = month;
		dateInfo.year = year;
		
		return dateInfo;
	}
	
	public class DateInfo {
		public int day;
		public int month;
		public int year;
	}
	
	public String convertTimeAsString(float timeAsfloat){
		TimeInfo timeInfo = convertTimeAsTimeInfo(timeAsfloat);
		// Only hours get a leading zero: 570 gives "09:30:00:00", while minutes below 10 stay one
		// digit.
		String newTimeValue = timeInfo.hours+":"+timeInfo.minutes+":00:00";
		if (timeInfo.hours < 10)
			newTimeValue = "0"+newTimeValue;
		return newTimeValue;
	}
	
	public TimeInfo convertTimeAsTimeInfo(float timeAsfloat){
		// The cast applies to timeAsfloat before dividing, so fractions of a minute are dropped:
		// 679 gives 11 hours and 19 minutes.
		int hours = (int) timeAsfloat / 60;
		int minutes = (int) timeAsfloat - (hours * 60);
		TimeInfo timeInfo;
		
		timeInfo = new TimeInfo();
		timeInfo.hours = hours;
		timeInfo.minutes = minutes;
		return timeInfo;
	}
	
	public class TimeInfo{
		public int hours;
		public int minutes;
	}
	
	public static void main(String[] args){
		DateTimeConverter dtc = new DateTimeConverter();
		System.out.println(dtc.convertDateAsString(8932));
		System.out.println("-------------------------------");
		System.out.println(dtc.convertTimeAsString(1230));
		System.out.println("-------------------------------");
		System.out.println(dtc.convertTimeAsString(679));
	}
}
