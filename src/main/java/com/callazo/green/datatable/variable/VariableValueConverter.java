/*
 * Converts between the text form of a variable's value and the object stored for each
 * VariableType, and checks whether an object suits a type. Parsing wraps any failure in a
 * ValueConversionException, while formatting never fails and falls back to toString. Dates use one
 * shared format guarded by synchronisation, and times are stored as Date objects on today's date.
 */
package com.callazo.green.datatable.variable;

import com.callazo.green.datatable.util.ValueConversionException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

//  NOTE: This class is in the same package as TableVariable so the methods can be package-private
class VariableValueConverter {
    /**
     * Shared by both date methods. Every use must hold its monitor, because SimpleDateFormat keeps
     * mutable parse state.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * DateTimeFormatter is immutable, so this one is used without locking.
     */
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * The String and Object types return the text unchanged. For example, "12" as Number gives the
     * Double 12.0, while "abc" as Number fails in parseDouble and is rethrown with the text and
     * type in the message.
     */
    static Object convertValue(@NotNull String stringValue, @NotNull VariableType type) throws ValueConversionException {
        try {
            Object valueAsObject;
            switch (type) {
                case Number:
                    valueAsObject = convertStringToNumber(stringValue);
                    break;
                case Date:
                    valueAsObject = convertStringToDate(stringValue);
                    break;
                case Time:
                    valueAsObject = convertStringToTime(stringValue);
                    break;
                case Choice:
                    valueAsObject = convertStringToChoices(stringValue);
                    break;
                default:
                    valueAsObject = stringValue;
                    break;
            }
            return valueAsObject;
        } catch (Exception e) {
            throw new ValueConversionException("Error parsing value '" + stringValue + "' as " + type, e);
        }
    }

    /**
     * If the value does not have the class the type expects, the cast in a helper fails and the
     * catch returns plain toString instead.
     */
    static String convertValueToString(@NotNull Object value, @NotNull VariableType type) {
        try {
            String stringValue;
            switch (type) {
                case Number:
                    stringValue = convertNumberToString(value);
                    break;
                case Date:
                    stringValue = convertDateToString(value);
                    break;
                case Time:
                    stringValue = convertTimeToString(value);
                    break;
                default:
                    stringValue = value.toString();
                    break;
            }
            return stringValue;
        } catch (Exception e) {
            return value.toString();
        }
    }

    /**
     * Drops a trailing ".0" so whole numbers read naturally: 12.0 gives "12", while 12.5 stays
     * "12.5".
     */
    private static String convertNumberToString(Object value) {
        String s = value.toString();
        if (s.endsWith(".0"))
            return s.substring(0, s.length()-2);
        else
            return s;
    }

    /**
     * Date and Time both require a Date, and Choice and String both require a String; Object
     * accepts any value.
     */
    static boolean isValidType(@NotNull Object value, @NotNull VariableType type) {
        boolean isValid;
        switch (type) {
            case Number:
                isValid = value instanceof Number;
                break;
            case Date:
            case Time:
                isValid = value instanceof Date;
                break;
            case Choice:
            case String:
                isValid = value instanceof String;
                break;
            case Object:
                isValid = true;
                break;
            default:
                isValid = false;
                break;
        }
        return isValid;
    }

    /**
     * Always yields a Double, even for integer text.
     */
    private static Number convertStringToNumber(String value) {
        return Double.parseDouble(value);
    }

    private static Date convertStringToDate(String value) throws ParseException {
        Date date;
        //  SimpleDateFormat is not thread-safe
        synchronized (DATE_FORMAT) {
            date = DATE_FORMAT.parse(value);
        }
        return date;
    }

    private static String convertDateToString(Object value) {
        String s;
        //  SimpleDateFormat is not thread-safe
        synchronized (DATE_FORMAT) {
            s = DATE_FORMAT.format((Date) value);
        }
        return s;
    }

    private static String convertTimeToString(Object value) {
        // Reads the time of day in the JVM's default zone, which is the same zone that
        // convertStringToTime uses through Calendar.getInstance.
        final LocalTime t = LocalTime.ofInstant(((Date) value).toInstant(), ZoneId.systemDefault());
        return TIME_FORMATTER.format(t);
    }

    private static Date convertStringToTime(String value) {
        // Accepts ISO local time text such as "08:30" or "08:30:15", with seconds optional. Other
        // forms throw, and convertValue wraps the failure.
        LocalTime time = LocalTime.parse(value);

        //  Today's date with the parsed time of day
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(System.currentTimeMillis());
        date.set(Calendar.HOUR_OF_DAY, time.getHour());
        date.set(Calendar.MINUTE, time.getMinute());
        date.set(Calendar.SECOND, time.getSecond());
        return date.getTime();
    }

    private static List<Object> convertStringToChoices(String value) {
        return Arrays.asList((Object)value, "Please Implement");
    }
}
