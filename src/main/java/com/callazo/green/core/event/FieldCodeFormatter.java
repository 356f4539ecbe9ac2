/*
 * Formats a field code's string value by a one-letter type and a style string: C, L and R pad or
 * cut it to a fixed width, N reformats a number with a DecimalFormat pattern, and D parses a date
 * in the system date format and prints it with a SimpleDateFormat pattern. getFormatter picks the
 * subclass, and each format call parses the style again and reports a bad style or bad input as
 * CJException.
 */
package com.callazo.green.core.event;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreLanguageManager;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class FieldCodeFormatter {
    protected String type;
    protected String style;

    protected FieldCodeFormatter(final String type, final String style) {
        this.type = type;
        this.style = style;
    }

    public abstract String format(String fieldCodeStr) throws CJException;

    /**
     * The match is exact and case-sensitive: "l", "LL" or an empty type all end in the CJException
     * below.
     */
    public static FieldCodeFormatter getFormatter(final String type, final String style) throws CJException {
        if (type.length() == 1) {
             switch (type.charAt(0)) {
                case 'C':
                case 'L':
                case 'R':
                    return new JustifyFormatter(type, style);
                case 'N':
                    return new NumberFormatter(type, style);
                case 'D':
                    return new DateFormatter(type, style);
             }
        }

        throw new CJException("Unknown format type \"" + type + "\"");
    }

    public static class JustifyFormatter extends FieldCodeFormatter {
        protected JustifyFormatter(final String type, final String style) {
            super(type, style);
        }

        /**
         * The width is parsed on every call, so a bad style is reported only when the formatter is
         * used, not when getFormatter creates it.
         */
        public String format(final String fieldCodeStr) throws CJException {
            int width = 0;

            try {
                width = Integer.parseInt(style);
            } catch (NumberFormatException e) {
                throw new CJException("Cannot parse width \"" + style + "\"");
            }

            if (width < 1 || width > 999)
                throw new CJException("Width of \"" + style + "\" must be from 1 to 999");

            String retVal = fieldCodeStr;
            // A longer value is cut to exactly width characters and then returned by the length
            // check below, so the padding path only sees values no longer than width; this is why
            // appending fieldCodeStr below gives the same text as retVal.
            if (fieldCodeStr.length() > width)
                retVal = retVal.substring(0, width);

            int len = retVal.length();
            if (len == width)
                return retVal;

            int leftPad = 0;
            int rightPad = 0;

            if (type.equalsIgnoreCase("L"))
                rightPad = width - len;
            else if (type.equalsIgnoreCase("R"))
                leftPad = width - len;
            else {
                // Centred text puts the odd space on the right: width 7 and "ab" give leftPad 2
                // and rightPad 3, so "  ab   ".
                leftPad = (width - len) / 2;
                rightPad = width - len - leftPad;
            }

            StringBuffer buf = new StringBuffer(width);
            while (leftPad-- > 0)
                buf.append(' ');

            buf.append(fieldCodeStr);

            while (rightPad-- > 0)
                buf.append(' ');

            return buf.toString();
        }
    }

    public static class NumberFormatter extends FieldCodeFormatter {
        protected NumberFormatter(final String type, final String style) {
            super(type, style);
        }

        public String format(final String fieldCodeStr) throws CJException {
            try {
                NumberFormat nf = new DecimalFormat(style);

                // Parse errors are caught in this inner try because NumberFormatException is a
                // subclass of IllegalArgumentException; without it they would reach the outer
                // catch and lose the "Cannot parse number" message.
                try {
                    // A decimal point means a double, otherwise an int
                    if (fieldCodeStr.indexOf('.') >= 0) {
                        double d = Double.parseDouble(fieldCodeStr);
                        return nf.format(d);
                    } else {
                        // Integer.parseInt rejects values outside the int range and forms such as
                        // "1e5", and both become the CJException below.
                        int i = Integer.parseInt(fieldCodeStr);
                        return nf.format(i);
                    }
                } catch (NumberFormatException e) {
                    throw new CJException("Cannot parse number \"" + fieldCodeStr + "\"");
                }
            } catch (IllegalArgumentException e) {
                throw new CJException(e.getMessage());
            }
        }
    }

    public static class DateFormatter extends FieldCodeFormatter {
        protected DateFormatter(final String type, final String style) {
            super(type, style);
        }

        public String format(final String fieldCodeStr) throws CJException {
            try {
                DateFormat df = new SimpleDateFormat(style);
                DateFormat dateParser = CoreLanguageManager.getSystemDateFormat();

                try {
                    Date date = dateParser.parse(fieldCodeStr);
                    return df.format(date);
                } catch (ParseException e) {
                    throw new CJException("Cannot parse date \"" + fieldCodeStr + "\"");
                }
            } catch (IllegalArgumentException e) {
                throw new CJException(e.getMessage());
            }
        }
    }
}
