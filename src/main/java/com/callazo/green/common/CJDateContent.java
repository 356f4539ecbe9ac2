package com.callazo.green.common;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/**
 * The implementation of the BACnet Date type (sibling of {@link CJTimeContent}).
 * <br>
 * Fields, where 0 means ANY (a wildcard):<br>
 * <code>year</code> - the full year, e.g. 2024<br>
 * <code>month</code> - 1..12, 13 odd months, 14 even months<br>
 * <code>day</code> - 1..31, 32 last day of the month, 33 odd days, 34 even days<br>
 * <code>dayOfWeek</code> - 1 Monday .. 7 Sunday<br>
 * <br>
 * The text form is "dayOfWeek day month year", e.g. "Mon 5 Mar 2004", with "*" for ANY.
 * In the BACnet encoding each field is one octet (the year less 1900) and ANY is 255.
 */
public class CJDateContent
{
    /** The value of a field that is not specified. */
    public static final int ANY = 0;

    public static final int ODD_MONTHS = 13;
    public static final int EVEN_MONTHS = 14;
    public static final int LAST_DAY = 32;
    public static final int ODD_DAYS = 33;
    public static final int EVEN_DAYS = 34;

    /** Day of week names by field value; index 0 is ANY. */
    public static final String[] daysOfWeek = {"*", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};

    /** Month names by field value; index 0 is ANY. */
    public static final String[] months = {"*", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep",
        "Oct", "Nov", "Dec"};

    /** java.util.Calendar day of week by field value; index 0 (ANY) matches none. */
    public static final int[] JavaUtilCalendayDaysOfWeek = {0, Calendar.MONDAY, Calendar.TUESDAY,
        Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

    /** Day 0 of {@link #fromJulian}/{@link #toJulian}: January 1, 1970. */
    private static final long JULIAN_EPOCH_MILLIS;
    static
    {
        // Same zone as fromJulian and toJulian, so day 0 begins exactly at this instant.
        GregorianCalendar epoch = new GregorianCalendar(1970, Calendar.JANUARY, 1);
        epoch.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        JULIAN_EPOCH_MILLIS = epoch.getTimeInMillis();
    }
    /**
     * A long, so julianDay * MILLIS_PER_DAY is a long product and cannot overflow int.
     */
    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    public int year;
    public int month;
    public int day;
    public int dayOfWeek;

    /** All fields ANY. */
    public CJDateContent()
    {
    }

    /**
     * A day of week outside 1..7 (e.g. -1) is taken as ANY.
     */
    public CJDateContent(int year, int month, int day, int dayOfWeek)
    {
        this.year = year;
        this.month = month;
        this.day = day;
        // Only the day of week is normalized here; year, month and day are stored as given, and
        // isValid checks them.
        this.dayOfWeek = (dayOfWeek >= 1 && dayOfWeek <= 7) ? dayOfWeek : ANY;
    }

    public CJDateContent(CJDateContent other)
    {
        this(other.year, other.month, other.day, other.dayOfWeek);
    }

    /** The date of the calendar, with its day of week. */
    public static CJDateContent fromCalendar(Calendar cal)
    {
        // Calendar.MONTH counts from 0, the field from 1.
        return new CJDateContent(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH), getCompatibleDayOfWeek(cal));
    }

    /** The day of week of the calendar as a field value: 1 Monday .. 7 Sunday. */
    public static int getCompatibleDayOfWeek(Calendar cal)
    {
        int calendarDay = cal.get(Calendar.DAY_OF_WEEK);
        // Starts at 1 so the table's index 0 (ANY) is never returned as a match.
        for (int i = 1; i < JavaUtilCalendayDaysOfWeek.length; i++)
        {
            if (JavaUtilCalendayDaysOfWeek[i] == calendarDay)
                return i;
        }
        return ANY;
    }

    /** From the four BACnet octets packed in an int (year octet highest). */
    public static CJDateContent fromBACnetEncodedDate(int value)
    {
        CJDateContent d = new CJDateContent();
        // Each cast keeps the low 8 bits of its octet, e.g. 0x7C030502 gives year 2024 (1900 +
        // 0x7C), month 3, day 5, day of week 2.
        d.fromASN(new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
        return d;
    }

    /** The four BACnet octets packed in an int (year octet highest). */
    public int toBACnetEncodedDate()
    {
        byte[] ab = toASN();
        // Masking with 0xff stops a negative byte (octet 255 is -1) from filling the higher octets
        // with ones.
        return ((ab[0] & 0xff) << 24) | ((ab[1] & 0xff) << 16) | ((ab[2] & 0xff) << 8) | (ab[3] & 0xff);
    }

    /** Sets the fields from the BACnet octets: year-1900, month, day, day of week; 255 is ANY. */
    public void fromASN(byte[] ab)
    {
        int y = ab[0] & 0xff;
        // Octet 0 is 1900, not ANY; only 255 means ANY.
        year = y == 0xff ? ANY : 1900 + y;
        month = fromOctet(ab[1]);
        day = fromOctet(ab[2]);
        dayOfWeek = fromOctet(ab[3]);
    }

    private static int fromOctet(byte b)
    {
        int v = b & 0xff;
        return v == 0xff ? ANY : v;
    }

    /** The BACnet octets: year-1900, month, day, day of week; ANY gives 255. */
    public byte[] toASN()
    {
        byte[] ab = new byte[4];
        // Only years 1900..2154 fit the octet; other years wrap in the cast, so 2155 reads back as
        // ANY.
        ab[0] = (byte) (year == ANY ? 0xff : year - 1900);
        // Special codes (13, 14, 32..34) go out as their own octet values.
        ab[1] = (byte) (month == ANY ? 0xff : month);
        ab[2] = (byte) (day == ANY ? 0xff : day);
        ab[3] = (byte) (dayOfWeek == ANY ? 0xff : dayOfWeek);
        return ab;
    }

    /** Sets the date from a day number, days since January 1, 1970 (day 0). */
    public void fromJulian(int julianDay)
    {
        GregorianCalendar cal = new GregorianCalendar(java.util.TimeZone.getTimeZone("UTC"));
        // Day 1 is 86,400,000 ms past the epoch, which is January 2, 1970.
        cal.setTimeInMillis(JULIAN_EPOCH_MILLIS + julianDay * MILLIS_PER_DAY);
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH) + 1;
        day = cal.get(Calendar.DAY_OF_MONTH);
        dayOfWeek = getCompatibleDayOfWeek(cal);
    }

    /** The day number of the date, days since January 1, 1970; 0 when the date has ANY fields. */
    public int toJulian()
    {
        if (!isSpecificDate())
            return 0;
        GregorianCalendar cal = new GregorianCalendar(java.util.TimeZone.getTimeZone("UTC"));
        // Clearing drops the current time of day, so the instant is midnight UTC.
        cal.clear();
        cal.set(year, month - 1, day);
        // floorDiv rounds down for dates before 1970: December 31, 1969 is -86,400,000 ms, which
        // gives day -1.
        return (int) Math.floorDiv(cal.getTimeInMillis() - JULIAN_EPOCH_MILLIS, MILLIS_PER_DAY);
    }

    /** Whether year, month and day are all plain values (no ANY or special code). */
    private boolean isSpecificDate()
    {
        // Only ranges are checked, not the month's length; isValid also checks the length.
        return year != ANY && month >= 1 && month <= 12 && day >= 1 && day <= 31;
    }

    /**
     * The date at midnight in the default time zone. ANY or special fields take today's value.
     */
    public Calendar toCalendar()
    {
        Calendar cal = Calendar.getInstance();
        // Today's year and month are read before clear() wipes them.
        int y = year != ANY ? year : cal.get(Calendar.YEAR);
        int m = (month >= 1 && month <= 12) ? month : cal.get(Calendar.MONTH) + 1;
        cal.clear();
        cal.set(Calendar.YEAR, y);
        cal.set(Calendar.MONTH, m - 1);
        // getActualMaximum needs the year and month set first, e.g. February 2024 gives 29.
        if (day == LAST_DAY)
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        else if (day >= 1 && day <= 31)
            cal.set(Calendar.DAY_OF_MONTH, day);
        else
            cal.set(Calendar.DAY_OF_MONTH, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        return cal;
    }

    /**
     * Whether the calendar's date fits this date, wildcards and odd/even/last codes included.
     */
    public boolean matchesCalendar(Calendar cal)
    {
        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH) + 1;
        int d = cal.get(Calendar.DAY_OF_MONTH);
        if (year != ANY && year != y)
            return false;
        // Odd months reject even m, even months reject odd m, ANY accepts all, any other value
        // must equal m.
        if (month == ODD_MONTHS ? m % 2 == 0 : month == EVEN_MONTHS ? m % 2 != 0 : month != ANY && month != m)
            return false;
        if (day == LAST_DAY)
        {
            if (d != cal.getActualMaximum(Calendar.DAY_OF_MONTH))
                return false;
        }
        else if (day == ODD_DAYS ? d % 2 == 0 : day == EVEN_DAYS ? d % 2 != 0 : day != ANY && day != d)
            return false;
        // The day of week is checked only after the date fields, and only when given.
        return dayOfWeek == ANY || dayOfWeek == getCompatibleDayOfWeek(cal);
    }

    /** Whether this date (see {@link #toCalendar()}) is before the other. */
    public boolean isBefore(CJDateContent other)
    {
        // The day of week is ignored, and ANY or special fields take today's value, so the result
        // can change from day to day.
        return compareDate(other) < 0;
    }

    public boolean isAfter(CJDateContent other)
    {
        return compareDate(other) > 0;
    }

    /** Whether this date is before the calendar's date. */
    public boolean isBefore(Calendar cal)
    {
        // The calendar's date is compared at midnight in the default zone; its time of day does
        // not count.
        return compareDate(fromCalendar(cal)) < 0;
    }

    /** Whether this date is after the calendar's date. */
    public boolean isAfter(Calendar cal)
    {
        return compareDate(fromCalendar(cal)) > 0;
    }

    /** Compares year, month and day; ANY fields take today's value. */
    private int compareDate(CJDateContent other)
    {
        Calendar a = toCalendar();
        Calendar b = other.toCalendar();
        // Both instants are midnight in the default zone, so only the dates decide.
        return Long.compare(a.getTimeInMillis(), b.getTimeInMillis());
    }

    /**
     * Sets this date from its text form "dayOfWeek day month year" ("Mon 5 Mar 2004"), "*" for
     * ANY. Day and month may also be numbers (month 13/14, day 32..34 included).
     *
     * @return this
     */
    public CJDateContent parse(String s) throws CJDataValueException
    {
        if (s == null)
            throw new CJDataValueFormatException("CoreDateNode: null date content");
        StringTokenizer st = new StringTokenizer(s);
        // Tokens are split on whitespace, so extra spaces between fields are allowed.
        if (st.countTokens() != 4)
            throw new CJDataValueFormatException("CoreDateNode: corrupt date content \"" + s + "\", not 4 fields");
        String dowTok = st.nextToken();
        String dayTok = st.nextToken();
        String monthTok = st.nextToken();
        String yearTok = st.nextToken();
        // "*" is index 0 of both name tables, so it gives ANY for day of week and month; names
        // match in any case.
        int newDow = indexOf(daysOfWeek, dowTok);
        if (newDow < 0)
            newDow = parseNumber(dowTok, s, 7);
        int newMonth = indexOf(months, monthTok);
        if (newMonth < 0)
            newMonth = parseNumber(monthTok, s, EVEN_MONTHS);
        // Day and year have no name table, so "*" is tested here.
        int newDay = dayTok.equals("*") ? ANY : parseNumber(dayTok, s, EVEN_DAYS);
        int newYear = yearTok.equals("*") ? ANY : parseNumber(yearTok, s, 9999);
        // The fields are set only after all four tokens parse, so a failed parse leaves the date
        // unchanged.
        year = newYear;
        month = newMonth;
        day = newDay;
        dayOfWeek = newDow;
        return this;
    }

    private static int indexOf(String[] names, String token)
    {
        for (int i = 0; i < names.length; i++)
        {
            if (names[i].equalsIgnoreCase(token))
                return i;
        }
        return -1;
    }

    private static int parseNumber(String token, String whole, int max) throws CJDataValueException
    {
        try
        {
            int v = Integer.parseInt(token);
            // An out-of-range number raises a range exception; a non-number raises a format
            // exception.
            if (v < 0 || v > max)
                throw new CJDataValueRangeException("CoreDateNode: value " + v + " out of range in \"" + whole + "\"");
            return v;
        }
        catch (NumberFormatException e)
        {
            throw new CJDataValueFormatException("CoreDateNode: invalid date content \"" + whole + "\", " + e);
        }
    }

    /** The text form, e.g. "Mon 5 Mar 2004". */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(16);
        // A value outside the table is written as its number, e.g. month 13 gives "13", and parse
        // reads such numbers back.
        sb.append(dayOfWeek >= 0 && dayOfWeek < daysOfWeek.length ? daysOfWeek[dayOfWeek] : String.valueOf(dayOfWeek));
        sb.append(' ').append(day == ANY ? "*" : String.valueOf(day));
        sb.append(' ').append(month >= 0 && month < months.length ? months[month] : String.valueOf(month));
        sb.append(' ').append(year == ANY ? "*" : String.valueOf(year));
        return sb.toString();
    }

    /** Whether any field is ANY. */
    public boolean hasANYField()
    {
        return year == ANY || month == ANY || day == ANY || dayOfWeek == ANY;
    }

    /**
     * Whether the fields are in range, and a fully given date exists in the calendar (no
     * February 30) and falls on its day of week, if one is given.
     */
    public boolean isValid()
    {
        // Codes are in range here; the year has a lower bound only.
        if (year < 0 || month < 0 || month > EVEN_MONTHS || day < 0 || day > EVEN_DAYS || dayOfWeek < 0 || dayOfWeek > 7)
            return false;
        if (isSpecificDate())
        {
            // Cleared before the fields are set, so nothing is left over from the current time.
            GregorianCalendar cal = new GregorianCalendar();
            cal.clear();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month - 1);
            // Checked before setting the day, since the lenient calendar would roll February 30
            // into March.
            if (day > cal.getActualMaximum(Calendar.DAY_OF_MONTH))
                return false;
            cal.set(Calendar.DAY_OF_MONTH, day);
            return dayOfWeek == ANY || dayOfWeek == getCompatibleDayOfWeek(cal);
        }
        return true;
    }

    /** Equal when every field is equal. */
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof CJDateContent))
            return false;
        CJDateContent that = (CJDateContent) o;
        return year == that.year && month == that.month && day == that.day && dayOfWeek == that.dayOfWeek;
    }

    @Override
    public int hashCode()
    {
        // Uses the same four fields as equals, so equal dates hash alike.
        return ((year * 31 + month) * 31 + day) * 31 + dayOfWeek;
    }
}
