/*
 * Parses date, time and time-of-day strings into CJDateContent and CJTimeContent values by
 * checking character positions and separator indexes. The two DateTime methods take the same
 * combined string, split into a date part and a time part at the first space, and each reads only
 * its own half. cjTimeContentFromTimeOfDay handles a separate colon-separated form that ends in an
 * AM or PM suffix. Failed checks throw IllegalArgumentException, and a NumberFormatException from
 * parsing is rewrapped as the same type.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;

/**
 * Holds no state; all three methods are static and independent of each other.
 */
public class DateTimeConverter {

    /**
     * Expects the text before the first space to be a four-digit year, '/', a one- or two-digit
     * month, '/', and then the day. The time part is ignored, and the content's last argument is
     * passed as 0.
     */
    public static CJDateContent cjDateContentFromDateTime(String dateTime){
        CJDateContent retVal = null;
        int tokenIndex = dateTime.indexOf(" ");
        // The space must sit at index 4 to 10. This rejects a string with no space (index -1) and
        // a space too early or too late for any date part.
        if(tokenIndex < 4 || tokenIndex > 10){
           throw new IllegalArgumentException("Invalid datetime content - missing space between date and time:" + dateTime);
        }
        String datePart = dateTime.substring(0,tokenIndex);
        int year,  month,  day;
        // Eight to ten characters fit four year digits, two slashes, and one or two digits each
        // for month and day.
        if(datePart.length() < 8 || datePart.length() > 10){
           throw new IllegalArgumentException("Invalid datetime content - bad size for date part:" + dateTime);
        }
        int nextTokenIndex;
        // The explicit IllegalArgumentExceptions thrown inside this block are not
        // NumberFormatExceptions, so they pass the catch below unchanged.
        try{
            if( datePart.charAt(4) != '/'){
                throw new IllegalArgumentException("Invalid datetime content - bad year token, expected '/':" + dateTime);
            }
            year = Integer.parseInt(datePart.substring(0,4));
            nextTokenIndex = 5;
            tokenIndex = datePart.indexOf('/', nextTokenIndex);
            // Searching for the second '/' from index 5 and requiring it at index 6 or 7 limits
            // the month to one or two digits.
            if(tokenIndex < nextTokenIndex + 1 || tokenIndex > nextTokenIndex + 2){
               throw new IllegalArgumentException("Invalid datetime content - bad month token, expected '/':" + dateTime);
            }
            month = Integer.parseInt(datePart.substring(nextTokenIndex, tokenIndex));
            if(month > 12){
                throw new IllegalArgumentException("Invalid datetime content - bad month:" + month);
            }
            nextTokenIndex = tokenIndex +1;
            // The day is everything in the date part after the second '/'.
            day = Integer.parseInt(datePart.substring(nextTokenIndex));
            if(day >  31){
                throw new IllegalArgumentException("Invalid datetime content - bad day:" + day);
            }
            retVal= new CJDateContent(year,month,day,0);
        }catch(NumberFormatException ex){
            throw new IllegalArgumentException("Bad number format:" + ex);
        }

        return retVal;
    }
    /**
     * Reads the time after the first space at fixed positions: the hour at characters 0-1 with ':'
     * at 2, the minute at 3-4 and the second at 6-7. The part must be at least 12 characters long,
     * although nothing past the seconds is read and hundredths are passed as 0.
     */
    public static CJTimeContent cjTimeContentFromDateTime(String dateTime){
        CJTimeContent retVal = null;
        int tokenIndex = dateTime.indexOf(" ");
        // Uses the same space-position rule as the date method, so both methods accept or reject
        // the same combined strings at this step.
        if(tokenIndex < 4 || tokenIndex > 10){
           throw new IllegalArgumentException("Invalid datetime content - missing space between date and time:" + dateTime);
        }
        String timePart = dateTime.substring(tokenIndex+1);
        int hour, minute, second;
        if(timePart.length() < 12){
           throw new IllegalArgumentException("Invalid datetime content - time part too small:" + dateTime);
        }

        try{
            if( timePart.charAt(2) != ':'){
                throw new IllegalArgumentException("Invalid datetime content - bad hour token, expected ':':" + dateTime);
            }
            hour = Integer.parseInt(timePart.substring(0,2));
            if(hour > 24){
                throw new IllegalArgumentException("Invalid datetime content - bad hour:" + hour);
            }
            int nextTokenIndex = 5;
            minute = Integer.parseInt(timePart.substring(3,5));
            if(minute > 60){
                throw new IllegalArgumentException("Invalid datetime content - bad minute:" + minute);
            }
            second = Integer.parseInt(timePart.substring(6,8));
            if(second > 60){
                throw new IllegalArgumentException("Invalid datetime content - bad second:" + second);
            }
           retVal= new CJTimeContent(hour, minute, second,0);
        }catch(NumberFormatException ex){
            throw new IllegalArgumentException("Bad number format:" + ex);
        }

        return retVal;
    }
    /**
     * Parses a form such as "2:05:09:50 PM": hour, minute, second and hundredth separated by ':',
     * then one space and a two-letter AM or PM suffix. That example yields hour 14, minute 5,
     * second 9 and hundredth 50.
     */
    public static CJTimeContent cjTimeContentFromTimeOfDay(String timeOfDay){
        CJTimeContent retVal = null;

        int tokenIndex, nextTokenIndex, hour, minute, second, hundredth;
        boolean isPM = false;
        String nextString;
        try{
            tokenIndex = timeOfDay.indexOf(':');
            // A colon at index 1 or 2 gives a one- or two-digit hour. A colon at index 0 leaves an
            // empty hour, which parseInt rejects and the catch rewraps.
            if(tokenIndex < 0 || tokenIndex > 2){
                throw new IllegalArgumentException("Invalid timeofday content - bad size of hour part:" + timeOfDay);
            }
            hour = Integer.parseInt(timeOfDay.substring(0,tokenIndex));
            nextTokenIndex = timeOfDay.indexOf(':', tokenIndex+1);
            if(nextTokenIndex< 0){
                throw new IllegalArgumentException("Invalid timeofday content - bad size of minute part:" + timeOfDay);
            }
            nextString = timeOfDay.substring(tokenIndex + 1, nextTokenIndex);
            // Each field between separators must be one or two characters long.
            if(nextString.length() > 2 || nextString.length() < 1){
                throw new IllegalArgumentException("Invalid timeofday content - bad size of minute part:" + timeOfDay);
            }
            minute = Integer.parseInt(nextString);
            tokenIndex = nextTokenIndex;

            nextTokenIndex = timeOfDay.indexOf(':', tokenIndex+1);
            if(nextTokenIndex< 0){
                throw new IllegalArgumentException("Invalid timeofday content - bad size of second part:" + timeOfDay);
            }
            nextString = timeOfDay.substring(tokenIndex + 1, nextTokenIndex);
            if(nextString.length() > 2 || nextString.length() < 1){
                throw new IllegalArgumentException("Invalid timeofday content - bad size of second part:" + timeOfDay);
            }
            second = Integer.parseInt(nextString);

            tokenIndex = nextTokenIndex;

            // The hundredths end at the first space after the seconds separator, not at a colon.
            nextTokenIndex = timeOfDay.indexOf(' ', tokenIndex+1);
            if(nextTokenIndex< 0){
                throw new IllegalArgumentException("Invalid timeofday content - bad size of hundredth part:" + timeOfDay);
            }
            nextString = timeOfDay.substring(tokenIndex + 1, nextTokenIndex);
            if(nextString.length() > 2 || nextString.length() < 1){
                throw new IllegalArgumentException("Invalid timeofday content - bad size of hundredth  part:" + timeOfDay);
            }
            hundredth = Integer.parseInt(nextString);
            tokenIndex = nextTokenIndex;

            // Everything after that space must be exactly "AM" or "PM", so lowercase letters or
            // extra text are rejected.
            nextString = timeOfDay.substring(tokenIndex + 1);
            if(nextString.length() != 2 ){
                throw new IllegalArgumentException("Invalid timeofday content - bad size of AP/PM part:" + timeOfDay);
            }
            if(nextString.equals("AM")){
                isPM = false;
            }else if(nextString.equals("PM")){
                isPM = true;
            }else{
                throw new IllegalArgumentException("Invalid timeofday content - bad AP/PM part:" + timeOfDay);
            }

            if(isPM){//add 12 to PM hours except 12 PM (noon)
                if(hour < 12){
                    hour+=12;
                }
            }else{//12 AM (midnight) is hour 0
                if(hour == 12){
                    hour = 0;
                }
            }

            // Example: "12:30:00:00 AM" becomes hour 0, and "12:30:00:00 PM" stays hour 12.
            retVal= new CJTimeContent(hour, minute, second,hundredth);
        }catch(NumberFormatException ex){
            throw new IllegalArgumentException("Bad number format:" + ex);
        }

        return retVal;

    }

}
