package com.callazo.green.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * The implementation of the BACnet TimeContent type.
 * In BACnet a TimeContent value consists of 4 sequential 8-bit octets each of 
 * which is a single BACnet Unsigned value representing a time of day of the
 * following between zero and 255 inclusive: <br>
 * <blockquote>
 *      Hour <br>
 *      Minute <br>
 *      Second <br>
 *      Hundredth <br>
 * </blockquote>
 * The reserved value of 255 is used to indicate a value is not specified
 * for the field, from which the time of day is constructed.<br>
 * <br>
 * <code>Hour</code> interpration <br>
 * [0-23] - valid hour content range<br>
 * [255] - ANY<br>
 * <br>
 * <code>Minute</code> interpration <br>
 * [0-59] - valid minute content range<br>
 * [255] - ANY<br>
 * <br>
 * <code>Second</code> interpration <br>
 * [0-59] - valid second content range<br>
 * [255] - ANY<br>
 * <br>
 * <code>Hundred</code> interpretation <br>
 * [0-99] - valid hundredth (of second content range<br>
 * [255] - ANY<br>
 * <br>
 * Operations involving dates and times will use the server local timezone<br>
 * <br>
 */
@SuppressWarnings({"JavaDoc"})
public class CJTimeContent
{

/**
 * ANY value, 0xFF<br>
 * <br>
 * A field with ANY means an unknown or wildcard value is chosen.<br>
 */
    public static final int ANY = 0xFF;

/**
 * Hour field - 0 .. 23
 */
    public int hour;
/**
 * Minute field - 0 .. 59
 */
    public int minute;
/**
 * Second field - 0 .. 59
 */
    public int second;
/**
 * Hundred field - 0 .. 99
 */
    public int hundred;
/**
 * Default constructor - sets all values to ANY
 */
    public CJTimeContent()
    {
        hundred = ANY;
        second = ANY;
        minute = ANY;
        hour = ANY;
    }

    /**
     * Constructor with values for the fields
     *
     * @param hour hour value
     * @param minute minute value
     * @param second second value
     * @param hundred hundredths value
     */
    public CJTimeContent(final int hour, final int minute, final int second, final int hundred)
    {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.hundred = hundred;
    }

    /**
     * Static constructor with Calendar object. The Calendar's time value
     * represents the <code>Date</code> of the time.
     *
     * @param cal Calendar object
     * @return CJTimeContent object
     */
    public static CJTimeContent fromCalendar(final Calendar cal)
    {
        CJTimeContent t = new CJTimeContent();
        t.hour = cal.get(Calendar.HOUR_OF_DAY);
        t.minute = cal.get(Calendar.MINUTE);
        t.second = cal.get(Calendar.SECOND);
        // Calendar milliseconds are dropped; hundredths are always 0.
        t.hundred = 0;
        return t;
    }
    

/**
 * Static constructor with a BACnet time value.
 *
 * @param value BACnet time value
 * @return CJTimeContent object
 */
    public static CJTimeContent fromBACnetEncodedTime(final int value)
    {
    	// The shift and mask undo toBACnetEncodedTime; 0xFF in any octet comes back as ANY.
    	final int hour = (value >> 24) & 0xFF;
    	final int minute = (value >> 16) & 0xFF;
    	final int second = (value >> 8) & 0xFF;
    	final int hundred = value & 0xFF;
    	
    	return new CJTimeContent(hour, minute, second, hundred);
    }


/**
 * Return a BACnet time value.
 *
 * @return A BACnet time value.
 */
    public int toBACnetEncodedTime()
    {
    	// The hour is not masked, so a value above 255 spills into the sign bit. The other fields
    	// are masked to one octet, so ANY (255) encodes as 0xFF; for example 13:05:30.00 gives
    	// 0x0D051E00.
    	return (hour << 24) | ((minute << 16) & 0xff0000) | ((second << 8) & 0xff00) | (hundred & 0xff);
	}
	


//-------------------------------
// Operations
//
    /**
     * Return a the next <code>Date</code> relative to
     * time of day and the local system time and date.
     * If Date for the day has already passed, one
     * is added to the days field.<br>
     * <br>
     * @return A new Date object
     * @see #getTimeRelativeTo(TimeZone tz)
     */
    public Date getTimeRelativeToNow()
    {
        return getTimeRelativeToNow(null).getTime();
    }


    /**
     * Return a the next <code>Calendar</code> relative to
     * time of day and the tz argument. If time of day for the 
     * day has already passed, one is added to the days field.<br>
     * <br>
     * @param tz The TimeZone object that is the base for the calendar
     * @return A new Calendar object
     * @see #getTimeRelativeToNow()
     */
    public Calendar getTimeRelativeTo(TimeZone tz)
    {
        return getTimeRelativeToNow(tz);
    }


    /**
     * Return a the next <code>Calendar</code> with relation to
     * time of day and the UTC time zone.  If time of day for the
     * day has already passed, one is added to the days field.<br>
     * <br>
     * @return A new Calendar object
     */
    public Calendar getTimeRelativeToUTCNow()
    {
        return getTimeRelativeToNow(TimeZone.getTimeZone("UTC"));
    }


    // ANY fields keep the current value of that field, so an all-ANY time yields now, and after
    // the check below it may move a day ahead.
    private Calendar getTimeRelativeToNow(TimeZone tz)
    {
        // Calendar has both date and time!

        Calendar cal = Calendar.getInstance();
        if (tz != null)
            cal.setTimeZone(tz);

        if(hour!=ANY)
            cal.set(Calendar.HOUR_OF_DAY,hour);

        if(minute!=ANY)
            cal.set(Calendar.MINUTE,minute);

        if(second!=ANY)
            cal.set(Calendar.SECOND,second);

        // Hundredths become milliseconds, for example 25 becomes 250 ms.
        if(hundred!=ANY)
            cal.set(Calendar.MILLISECOND,hundred*10);

        // A time already passed today rolls to tomorrow, so the result is never in the past when
        // computed.
        if(cal.getTimeInMillis()<System.currentTimeMillis())
            cal.add(Calendar.DATE,1);

        return cal;
    }


    /**
     * Compares two time references and returns
     * <code>true</code> if this time is before the argument time.
     * <br>
     * All fields of the argument must be set to non-ANY values.
     * <br>
     * If two time references are for the same time
     * the method <code>isBefore</code> returns false
     * <br>
     * @param testTime the argument Time
     * @return true if this time is before testTime
     * @see #isBefore(int, int, int, int)
     */
    public boolean isBefore(final CJTimeContent testTime)
    {
        // Round-trips through toString, so an ANY field ("*") in testTime makes parseInt throw
        // NumberFormatException.
        String time = testTime.toString();
        StringTokenizer st = new StringTokenizer(time,":");
        String hourTok = st.nextToken();
        String minuteTok = st.nextToken();
        String secondTok = st.nextToken();
        String hundredTok = st.nextToken();
        return isBefore(Integer.parseInt(hourTok),Integer.parseInt(minuteTok),
                Integer.parseInt(secondTok),Integer.parseInt(hundredTok));
    }


    /**
     * Compares the given time values and returns
     * <code>true</code> if this time is before the argument time.
     * Fields are compared from hour down to hundredths; if all compared
     * fields are the same, or a field of either time is ANY before a
     * difference is found, the method returns <code>false</code>.
     * <br>
     * @param testHour - hour tested
     * @param testMin - minute tested
     * @param testSec - second tested
     * @param testHun - hundredths tested
     * @return true if this time is before the argument time
     */
    public boolean isBefore(int testHour, int testMin, int testSec, int testHun)
    {
        // ANY in either time at the first differing level gives false, so two times with ANY
        // fields are never ordered.
        if(hour==ANY || testHour==ANY)
            return false;

        // check HOURs
        if(hour!=testHour)
            return testHour-hour>0?true:false;

        // hours match, check minutes

       if(minute==ANY || testMin==ANY)
            return false;

        if(minute!=testMin)
            return testMin-minute>0?true:false;

        // hours and minutes match, check seconds

       if(second==ANY || testSec==ANY)
            return false;

        if(second!=testSec)
            return testSec-second>0?true:false;

        // hours, minutes and seconds match, check hundredths

        if(hundred==ANY || testHun==ANY)
            return false;

        if(hundred!=testHun)
            return testHun-hundred>0?true:false;

        // hours, minutes, seconds and hundredths match, return false
        return false;
    }


    /**
     * Sets this CJTimeContent from a String containing one "HOURS:MINUTES:SECONDS:HUNDREDTHS" field<br>
     * <br>
     * Valid delimiters is ':'.<br>
     * Exactly 4 tokens must be found in the String <i>or</i> an
     * <code>CJDataValueException</code> is thrown. <br>
     * Any or all field values may be ANY, represented by "*" in a field.<br>
     * Invalid time content exceptions are thrown.<br>
     * @param s A String in the format of "HOURS:MINUTES:SECONDS:HUNDREDTHS" field<br>
     * @return this CJTimeContent object
     * @throws CJDataValueException
     * Exactly 4 tokens must be found in the String <i>or</i> an
     * <code>CJDataValueException</code> is thrown.
     */
    public CJTimeContent parse(final String s) throws CJDataValueException
    {
        StringTokenizer st = new StringTokenizer(s,":");
        // Empty tokens are skipped by StringTokenizer, so "1::2:3:4" counts as four fields. Values
        // are not range-checked.
        if(st.countTokens()!=4)
            throw new CJDataValueFormatException("CoreDateNode: corrupt time content \""+s+"\", not 4 fields");

        try
        {
            String hourTok = st.nextToken();
            String minuteTok = st.nextToken();
            String secondTok = st.nextToken();
            String hundredTok = st.nextToken();


            // If a later token fails to parse, the fields already set stay changed.
            if(hourTok.equals("*"))
                hour = ANY;
            else
                hour = Integer.parseInt(hourTok);

            if(minuteTok.equals("*"))
                minute = ANY;
            else
                minute = Integer.parseInt(minuteTok);

            if(secondTok.equals("*"))
                second = ANY;
            else
                second = Integer.parseInt(secondTok);

            if(hundredTok.equals("*"))
                hundred = ANY;
            else
                hundred = Integer.parseInt(hundredTok);
        }
        catch(NumberFormatException ex)
        {
            throw new CJDataValueFormatException("CoreTimeNode: invalid time content \"" + s + "\", " + ex);
        }


        return this;
    }


    /**
     * String representation.
     * @return "HOURS:MINUTES:SECONDS:HUNDREDTHS"
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer(12);
        if(hour==ANY)
            buf.append('*');
        else
            buf.append(hour);

        buf.append(':');

        if(minute==ANY)
            buf.append('*');
        else
            buf.append(minute);

        buf.append(':');

        if(second==ANY)
            buf.append('*');
        else
            buf.append(second);

        buf.append(':');

        if(hundred==ANY)
            buf.append('*');
        else
            buf.append(hundred);

        return buf.toString();
    }


    /**
     * Returns true if any field is ANY, else false
     * @return true if any field is ANY, else false
     */
    public boolean hasANYField()
    {
        return hour==ANY || minute==ANY || second==ANY || hundred==ANY;
    }

    /**
     * Build time from ASN type value.
     *
     * @param ab A byte array that represents the time
     */
    public void fromASN(byte [] ab)
    {
        // The bytes are signed, so values 128 to 254 become negative here; only 0xFF maps to ANY.
        hour = (ab[0]&0xff) != 0xff ? ab[0] : ANY;
        minute = (ab[1]&0xff) != 0xff ? ab[1] : ANY;
        second = (ab[2]&0xff) != 0xff ? ab[2] : ANY;
        hundred = (ab[3]&0xff) != 0xff ? ab[3] : ANY;
    }


    /**
     * Translate to ASN type value.
     *
     * @return A byte array that represents the time
     */
    public byte [] toASN()
    {
        byte[] ab = new byte [4];
        // ANY (255) casts to byte 0xFF, matching the ANY check in fromASN.
        ab[0] = (byte)hour;
        ab[1] = (byte)minute;
        ab[2] = (byte)second;
        ab[3] = (byte)hundred;
        return ab;
    }


    /**
     * Set hour and minute up from julian day
     * @param time julian minutes in the range of zero to 1440
     */
    public void fromJulian(int time)
    {
        // For example 1440 wraps to hour 0, minute 0; 75 gives 1:15.
        hour = (time/60)%24;
        minute = time%60;
        second  = 0;
        hundred = 0;
    }

    /**
     * Translate hour and minute to julian minutes
     * @param dayOfWeek number of whole days added to the result
     * @return julian minutes of the time of day plus the minutes of dayOfWeek days
     */
    public int toJulian(int dayOfWeek)
    {
        // ANY counts as 0, so *:30 gives 30 minutes; second and hundredths are ignored.
        int useHour = (hour  == ANY) ? 0: hour;
        int useMinute = (minute== ANY) ? 0: minute;
        // For example 2:30 with dayOfWeek 1 gives 150 + 1440 = 1590.
        return useHour*60+useMinute+dayOfWeek*24*60;
    }


    /**
     * Equality test; is <code>true</code> if <i>all</i> fields are equal
     * or if <b>any</b> is ANY
     * @param thatObject The object being compared
     * @return true = equal, false = not equal
     */
    public boolean equals(Object thatObject)
    {
        // A null or non-CJTimeContent argument is not equal. ANY matches anything, so this is not
        // transitive, and hashCode is constant to agree.
        if(!(thatObject instanceof CJTimeContent))
            return false;
        CJTimeContent that = (CJTimeContent)thatObject;

        return
            (hour==ANY     || that.hour==ANY     || this.hour    ==that.hour    ) &&
            (minute==ANY   || that.minute==ANY   || this.minute  ==that.minute  ) &&
            (second==ANY   || that.second==ANY   || this.second  ==that.second  ) &&
            (hundred==ANY  || that.hundred==ANY  || this.hundred ==that.hundred );
    }


    /**
     * Hash code consistent with equals; ANY matches any field value, so no field can be used.
     * @return a constant hash code
     */
    public int hashCode()
    {
        return 0;
    }


    /**
     * Converts a byte array to a CJTimeContent
     *
     * @param ab byte array forming a time
     * @return Return a <code>CJTimeContent</code> with the input byte array
     */
    public static CJTimeContent bytesToTimeContent(byte ab [])
    {
        CJTimeContent tc = new CJTimeContent();
        tc.fromASN(ab);
        return tc;
    }


    public static String formatTime(CJTimeContent timeContent, Locale locale, boolean showAMPM)
    {
        if(timeContent==null)
            return "?";

        // Rejects ANY because getTimeRelativeToNow would fill it from the current clock.
        if(timeContent.hasANYField())
            throw new CJRuntimeException("Formatting ANY fields in time content of continuous schedules is not supported");

        String timePattern;
        String ampmString;
        if(showAMPM)
        {
            timePattern = "h:mm";
            PropertyResource pr = new PropertyResource(locale, "ButtonText");
            // The h pattern has no am/pm marker, so the localized AM/PM text from ButtonText is
            // appended after it.
            ampmString = " " + (timeContent.hour>=12 ? pr.lookup("PM") : pr.lookup("AM"));
        }
        else
        {
            timePattern = "H:mm";
            ampmString = "";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(timePattern);
        // Only hour and minute are printed; the date part of the rolled time does not matter.
        String timeString = sdf.format(timeContent.getTimeRelativeToNow());

        return timeString + ampmString;
    }
}
