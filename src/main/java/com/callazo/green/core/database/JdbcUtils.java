/*
 * Converts java.util.Date values to and from the JDBC timestamp escape text {ts 'yyyy-mm-dd
 * hh:mm:ss'}, clears milliseconds for Timestamp use, and compares dates by calendar day. Every
 * conversion goes through a GregorianCalendar in the default time zone, so results depend on the
 * JVM's zone.
 */
package com.callazo.green.core.database;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class JdbcUtils {

    /**
     * Strips the wrapper only when both the opening and the closing parts are present: "{ts
     * 'abc'}" gives "abc", while "{ts 'abc" comes back unchanged. A null argument throws
     * NullPointerException.
     */
    public static String fromTsEscapeFormatAsString(String tsEscapedString) {
        if (tsEscapedString.startsWith("{ts '")) {
            String result = tsEscapedString.substring("{ts '".length());
            if (result.endsWith("'}")) {
                result = result.substring(0, result.length() - "'}".length());
                return result;
            }
        }
        return tsEscapedString;
    }

    /**
     * Null in gives null out; otherwise only the millisecond field is zeroed, so 12:00:00.750
     * becomes 12:00:00.000.
     */
    public static Timestamp toTSclearMillis(Date datestamp) {
        if (datestamp == null) {
            return null;
        } else {
            Calendar cal = new GregorianCalendar();
            cal.setTime(datestamp);
            cal.set(Calendar.MILLISECOND, 0);
            return new Timestamp(cal.getTimeInMillis());
        }
    }

    public static String toTSEscapeFormat(Date ts) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(ts);
        return toTSEscapeFormat(cal);
    }

    protected static String toTSEscapeFormat(long time) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(time);
        return toTSEscapeFormat(cal);
    }

    /**
     * Milliseconds are not written and the year is not padded. Capacity 26 fits the output for a
     * four-digit year: 5 characters for the opening, 19 for the date and time, 2 for the closing.
     */
    private static String toTSEscapeFormat(Calendar cal) {
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;            //  Calendar months are zero based
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);

        StringBuilder buf = new StringBuilder(26).append("{ts '");                      //  'yyyy-mm-dd hh:mm:ss'}
        buf.append(Integer.toString(year)).append('-');
        // Single-digit fields get a leading zero: month index 2 becomes 3 and is written "03", and
        // hour 9 is written "09".
        if (month < 10) buf.append('0');
        buf.append(Integer.toString(month)).append('-');
        if (day < 10) buf.append('0');
        buf.append(Integer.toString(day)).append(' ');

        if (hour < 10) buf.append('0');
        buf.append(Integer.toString(hour)).append(':');
        if (minute < 10) buf.append('0');
        buf.append(Integer.toString(minute)).append(':');
        if (second < 10) buf.append('0');
        buf.append(Integer.toString(second)).append("'}");

        return buf.toString();
    }

    /**
     * Sometimes we need an ISO date and a time with no regard for the hh:mm:ss.
     *
     * @param ts original timestamp that has a date and time
     * @return {ts 'yyyy-mm-dd 00:00:00'}
     */
    public static String toTSEscapeFormatWithZeroTime(Date ts) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(ts);
        // Milliseconds are left as they are, which does not change the output because the
        // formatter never writes them.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        return toTSEscapeFormat(cal);
    }

    /**
     * True when year, month and day of month agree in the default time zone, whatever the times of
     * day; a null argument throws NullPointerException.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        Calendar isSameDayCal1 = new GregorianCalendar();
        isSameDayCal1.setTime(date1);

        Calendar isSameDayCal2 = new GregorianCalendar();
        isSameDayCal2.setTime(date2);

        return (isSameDayCal1.get(Calendar.YEAR) == isSameDayCal2.get(Calendar.YEAR))
                && (isSameDayCal1.get(Calendar.MONTH) == isSameDayCal2.get(Calendar.MONTH))
                && (isSameDayCal1.get(Calendar.DAY_OF_MONTH) == isSameDayCal2.get(Calendar.DAY_OF_MONTH))
                ;
    }
}
