package com.callazo.green.xdatabase.impl;

import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Date literal, written as a JDBC timestamp escape such as {ts '2021-03-10 14:05:09.250'}, in
 * the default time zone; a null date is written as NULL.
 */
public class SQLDateLiteral extends SQLDateImpl {
    public SQLDateLiteral(Date value) {
        this(value, Types.TIMESTAMP);
    }

    protected SQLDateLiteral(Date value, int sqlType) {
        // A null date always gives the text NULL and Types.NULL, whatever sqlType was asked for.
        super(Type.LITERAL, value == null ? "NULL" : format(value, sqlType), value == null ? Types.NULL : sqlType);
    }

    private static String format(Date value, int sqlType) {
        // The calendar uses the default time zone, so the same Date gives different text on
        // machines in different zones.
        Calendar cal = new GregorianCalendar();
        cal.setTime(value);
        // Only Types.DATE gives the date escape. Every other type, Types.TIME included, gives a
        // timestamp.
        return sqlType == Types.DATE ? formatAsEscapedDate(cal) : formatAsEscapedTimestamp(cal);
    }

    /**
     * @return the JDBC timestamp escape of the calendar's time, e.g. {ts '2021-03-10 14:05:09.250'}
     */
    public static String formatAsEscapedTimestamp(Calendar cal) {
        // Calendar.MONTH counts from 0, hence the + 1: March is 2 and is written "03".
        // Milliseconds are padded to three digits, e.g. 250 becomes ".250".
        return String.format("{ts '%04d-%02d-%02d %02d:%02d:%02d.%03d'}", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND),
                cal.get(Calendar.MILLISECOND));
    }

    /**
     * @return the JDBC date escape of the calendar's date, e.g. {d '2021-03-10'}
     */
    public static String formatAsEscapedDate(Calendar cal) {
        return String.format("{d '%04d-%02d-%02d'}", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Wraps each date in its own literal, keeping order; a null element becomes a NULL literal.
     */
    public static SQLDateLiteral[] fromArray(Date[] set) {
        // A null array throws a NullPointerException, and an empty array gives an empty array.
        SQLDateLiteral[] literals = new SQLDateLiteral[set.length];
        for (int i = 0; i < literals.length; i++) {
            literals[i] = new SQLDateLiteral(set[i]);
        }
        return literals;
    }
}
