package com.callazo.green.report.engine;

import com.callazo.green.report.ShiftDateAndTimeVO;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.DateUtils;

/**
 * Class that will have business logic and some utility methods to  support the shift report feature , mostly related to shift date time ranges
 */

public class ShiftReportValidation {
	/**
	 * This method checks whether a given date time lies within any of the shift ranges, start and end inclusive
	 * @param recordTime
	 * @param shiftList
	 */
	public boolean isShiftReport(Date recordTime,List<ShiftDateAndTimeVO> shiftList) {
    	// Both ends are inclusive, so a record stamped exactly at a range boundary matches. An
    	// empty list never matches and returns false.
    	for(ShiftDateAndTimeVO shiftDateAndTimeVO:shiftList){
    	boolean isRecordInBetween = shiftDateAndTimeVO.getShiftStart().before(recordTime) && shiftDateAndTimeVO.getShiftEnd().after(recordTime);
    	boolean isRecordTimeEqualToStartDateOrEndDate = (shiftDateAndTimeVO.getShiftStart().equals(recordTime) || shiftDateAndTimeVO.getShiftEnd().equals(recordTime));
    	
    	if(isRecordInBetween || isRecordTimeEqualToStartDateOrEndDate){
    		return true;
    	}
    	}
		return false;
	}
	/**
	 * This method returns List of shift date and time range VO's.
	 *
	 * When the shift start hour is less than the shift end hour, or both hours are equal and both dates are on the same day,
	 * one VO per day is returned, ranging from the shift start time to the shift end time of that day.
	 *
	 * Otherwise the shift spans midnight, and two VO's per day are returned: one from the shift start time to 23:59:59
	 * of that day, and one from 00:00:00 of the next day to the shift end time. When both hours are equal, one day less is iterated.
	 *
	 * @param shiftStartDate
	 * @param shiftEndDate
	 * @exception MalformedQueryException
	 */
	public List<ShiftDateAndTimeVO> getShiftDateAndTimeVOList(Date shiftStartDate,Date shiftEndDate) throws MalformedQueryException {
		String shiftStartDateAsString =  DateTimeField.format(shiftStartDate);
		String shiftEndDateAsString =  DateTimeField.format(shiftEndDate);
		List<ShiftDateAndTimeVO> shiftList = new ArrayList<ShiftDateAndTimeVO>();
		// Whole days between the two instants, truncated; the loops below run noOfDays + 1 times,
		// once per calendar day from the start day.
		long  noOfDays =  getDaysDifference(shiftStartDateAsString,shiftEndDateAsString);
		 // The split relies on the DateTimeField text having three space-separated parts: date,
		 // time, and a third part reused as it stands.
		 String[] shiftStartDateArray =  shiftStartDateAsString.split(" ");
		 String[] shiftEndDateArray =  shiftEndDateAsString.split(" ");  
		 String[] timeFieldArrayShiftSart = shiftStartDateArray[1].split(":");
		 String[] timeFieldArrayShiftEnd = shiftEndDateArray[1].split(":");
		 // Only the hour is compared, so 08:10 to 08:50 on different days counts as equal hours
		 // and takes the midnight-spanning branch.
		 int startTimeHH = Integer.parseInt(timeFieldArrayShiftSart[0]);
		 int endTimeHH = Integer.parseInt(timeFieldArrayShiftEnd[0]);
		 
		 // Same-day ranges with start hour up to end hour give one range per day. Equal hours on
		 // different days are treated as an overnight shift.
		 if(startTimeHH <= endTimeHH && (startTimeHH != endTimeHH || DateUtils.isSameDay(shiftStartDate, shiftEndDate)))
		 {
		 for (int dayIndex = 0; dayIndex <= noOfDays; dayIndex++) {
				ShiftDateAndTimeVO dateAndTimeVO = new ShiftDateAndTimeVO();
				try {
					dateAndTimeVO.setShiftStart(DateTimeField.parse(getShiftReportFormattedDate(shiftStartDateArray[0], dayIndex) + " " + shiftStartDateArray[1] + " " + shiftStartDateArray[2]));
					// Each day's range keeps the start day's date and only swaps in the end
					// time-of-day, so the end date itself is never used here.
					dateAndTimeVO.setShiftEnd(DateTimeField.parse(getShiftReportFormattedDate(shiftStartDateArray[0], dayIndex) + " " + shiftEndDateAsString.split(" ")[1] + " " + shiftStartDateArray[2]));
				} catch (ParseException e) {
					throw new MalformedQueryException("The value is not in a proper format", e);
				}
				shiftList.add(dateAndTimeVO);
			}
		 }else{
			 
			 String[] dateFieldsArrayFirstDay = shiftStartDateAsString.split(" ");
				String[] dateFieldsArrayNextDay = shiftEndDateAsString.split(" ");
				// The first half of an overnight shift closes at 23:59:59, so an instant within
				// that last second falls in no range.
				String firstDayEOD = dateFieldsArrayFirstDay[0]+" "+"23:59:59"+" "+dateFieldsArrayFirstDay[2];
				String secondDayBegin = dateFieldsArrayNextDay[0]+" "+"00:00:00"+" "+dateFieldsArrayNextDay[2];

				String[] firstDayEODArray =  firstDayEOD.split(" ");
				String[] secondDayBeginArray =  secondDayBegin.split(" ");
					
				long ln = noOfDays;
				// With equal hours across days, the day count already includes the wrap into the
				// next day. For example, 22:00 on day 1 to 22:00 on day 3 gives 2 days, and
				// iterating 2 times yields shifts starting on day 1 and day 2.
				if(startTimeHH == endTimeHH){
					 ln = noOfDays-1;
				}
				for (int dayIndex = 0; dayIndex <= ln; dayIndex++) {
					ShiftDateAndTimeVO dateTimeVOShiftStarToFirstDayEOD = new ShiftDateAndTimeVO();
					ShiftDateAndTimeVO dateTimeVOSecondDayStartToShiftEND = new ShiftDateAndTimeVO();
					try {
						dateTimeVOShiftStarToFirstDayEOD.setShiftStart(DateTimeField.parse(getShiftReportFormattedDate(shiftStartDateArray[0], dayIndex) + " " + shiftStartDateArray[1] + " " + shiftStartDateArray[2]));
						dateTimeVOShiftStarToFirstDayEOD.setShiftEnd(DateTimeField.parse(getShiftReportFormattedDate(firstDayEODArray[0], dayIndex) + " " + firstDayEODArray[1] + " " + firstDayEODArray[2]));
						
						// The second half always uses the start date plus dayIndex + 1, so it
						// lands on the day after its first half.
						dateTimeVOSecondDayStartToShiftEND.setShiftStart(DateTimeField.parse(getShiftReportFormattedDate(shiftStartDateArray[0], dayIndex+1) + " " + secondDayBeginArray[1] + " " + secondDayBeginArray[2]));
						dateTimeVOSecondDayStartToShiftEND.setShiftEnd(DateTimeField.parse(getShiftReportFormattedDate(shiftStartDateArray[0], dayIndex+1) + " " + shiftEndDateArray[1] + " " + shiftEndDateArray[2]));
						
					} catch (ParseException e) {
						throw new MalformedQueryException("The value is not in a proper format", e);
					}
					shiftList.add(dateTimeVOShiftStarToFirstDayEOD);
					shiftList.add(dateTimeVOSecondDayStartToShiftEND);
				}
			 }
		 
		return shiftList;
	}
	/**
	 * Utility method to get the no of days between two dates
	 * @param startDate
	 * @param endDate
	 * @throws MalformedQueryException
	 */
  public long getDaysDifference(String startDate, String endDate) throws MalformedQueryException{
	  try {
			Date firstDate = DateTimeField.parse(startDate);
			Date secondDate = DateTimeField.parse(endDate);
			// The absolute value makes the count the same whichever argument is later.
			long diffInMillis =   Math.abs(secondDate.getTime() - firstDate.getTime());
			// Truncates partial days: 47 hours gives 1.
			long diff = TimeUnit.DAYS.convert(diffInMillis,TimeUnit.MILLISECONDS);
			return diff;
		} catch (ParseException e) {
			throw new MalformedQueryException("The value  is not in a proper format", e);
		}
  }
  /**
   * Utility method to get the formatted date
   * @param reportDate
   * @param  incrementNo
   * @throws MalformedQueryException
   */
  public String getShiftReportFormattedDate(String reportDate,int incrementNo) throws MalformedQueryException {

		try {
			// The date-only string is parsed with the same DateTimeField parser as the full
			// timestamps. The increment may be negative or roll over month and year boundaries
			// through Calendar.
			Date date = DateTimeField.parse(reportDate);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.add(Calendar.DATE, incrementNo);
			// Returns the date part only, which callers join with a time and a suffix before
			// parsing again.
			return DateTimeField.dateFormat(cal.getTime());
		} catch (ParseException e) {
			throw new MalformedQueryException("The value  is not in a proper format", e);
		}

	}
 
}
