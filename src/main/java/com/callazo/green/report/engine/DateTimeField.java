package com.callazo.green.report.engine;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Field whose value is a Date, formatted with the full date, time and zone pattern.
 */
public class DateTimeField extends Field
{
    private static final String completePattern = "yyyy/MM/dd HH:mm:ss z";
     private static final String datePattern = "yyyy/MM/dd";
    private static final String timePattern = "HH:mm:ss";
    /**
     * the date object
     */
    private Date date = null;

    /**
     * Get a date out of this field
     *
     * @param object the object to look in for this field
     * @return the date in this field for this object
     */
    public Date getDate(Object object){
        fetch(object);
        return date;
    }

    /**
     * represent the date as a string
     *
     * @param obj the object to get the date from
     * @return the formatted string
     */
    protected String format(Object obj){
        // Caches the date so getDate can return it after fetch without reparsing the string.
        date=(Date)obj;
        return format(date);
    }

    /**
     * Convert a date into a formatted string in the form
     * yyyy/MM/dd HH:mm:ss z
     *
     * @param date the Java Date to format
     * @return the string of the date
     */
    public static String format(Date date){
        if(date==null)
            return null;

        // A new formatter is created per call, so this static method can be shared across threads.
        DateFormat df = new java.text.SimpleDateFormat(completePattern);
        String myDate = df.format(date);
        return myDate;
    }
    
    /**
     * Convert a date into a string in the date format
     *
     * @param date the date to format
     * @return the string in the date format
     */
    public static String dateFormat(Date date){
        if(date==null)
            return null;

        DateFormat df = new java.text.SimpleDateFormat(datePattern);
        String myDate = df.format(date);
        return myDate;
    }

    /**
     * Convert back from a string to a date object
     *
     * @param myDate the date string
     * @return the Date
     * @throws ParseException in unable to parse the date
     */
    public static Date parse(String myDate) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.applyPattern(getProperPattern(myDate));
        return formatter.parse(myDate);
    }

    /**
     * Do the conversion and build a timestamp for use in a query
     *
     * @param toParse the date string to convert
     * @return the timestamp
     * @throws ParseException if unable to parse
     */
    public static Timestamp parseForDb(String toParse) throws ParseException {
        Date myDate = parse(toParse);
        return new Timestamp(myDate.getTime());
    }

    /**
     * Picks the pattern by separators: "2020/01/02 03:04:05 UTC" uses the complete pattern,
     * "2020/01/02" the date pattern, "03:04:05" the time pattern; with neither separator the
     * complete pattern is tried and parsing fails.
     */
    private static String getProperPattern(String toCheck){
        String properPattern = completePattern;
        boolean foundDate  = false;
        boolean foundTime  = false;

        if (toCheck.indexOf("/")!=-1){
            foundDate = true;
        }

        if (toCheck.indexOf(":")!=-1){
            foundTime = true;
        }

        if (foundDate && foundTime){
            properPattern = completePattern;
        }
        else if (foundDate){
            properPattern = datePattern;
        }
        else if (foundTime){
            properPattern = timePattern;
        }
        return properPattern;
    }
}
