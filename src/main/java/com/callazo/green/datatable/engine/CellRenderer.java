package com.callazo.green.datatable.engine;

import java.text.DecimalFormat;

/**
 * Performs value formatting in a cell.
 *
 * Cell suffixes are appended to the formatted cell value.
 *
 */
public class CellRenderer
{
    /**
     * Horizontal alignment of the cell value.
     */
    private HorizontalAlignment horizontalAlignment = HorizontalAlignment.Left;

    /**
     * User preference for the display width of the column for the given cell value, from 0 to 999.
     *
     * @see CellRenderer#setColumnWidth
     */
    private int columnWidth = 0;

    /**
     * Every renderer starts with a usable formatter; without this call formatCellValue would fail
     * on the first floating point value.
     */
    public CellRenderer()
    {
        // Default of one decimal digit, so 2.345 renders as "2.3".
        setPrecision(1);
    }

    /**
     * Formats the cell value as a string.  Floating point values, and strings that parse as numbers,
     * are formatted with the configured precision.  The cell's value suffix, if any, is appended.
     *
     * @return A cell value in string format
     */
    public String formatCellValue(Cell cell)
    {
        Object value = cell.getValue();
        String retVal = "";
        if(value != null)
        {
            // The plain string form is kept for values that are not floating point, such as
            // integers and unparsable text.
            retVal = value.toString();
            // The converted value is only used for the type test below; the text that gets
            // formatted still comes from retVal.
            value = tryGetValueAsDouble(value);

            // Integer, Long and other non-floating types keep their toString form, so 5 stays "5"
            // instead of becoming "5.0".
            if(value instanceof Double || value instanceof Float)
                retVal = formatter.format(Double.parseDouble(retVal));
        }
        // The suffix is appended even when the value is null, giving just the suffix text.
        if(cell.getValueSuffix() != null)
            retVal += cell.getValueSuffix();

        return retVal;
    }

    /**
     * Returns the input unchanged when it is neither a ValueDuration nor a numeric string.
     */
    private Object tryGetValueAsDouble(Object value)
    {
        Object retVal = value;
        // A ValueDuration is unwrapped to its Number, which counts as floating only when that
        // Number is a Double or Float.
        if(value instanceof ValueDuration)
            retVal = ((ValueDuration)value).getValue();

        if(value instanceof String)
        {
            String valueToString = value.toString();
            try
            {
                // A string such as "12.5" becomes a Double, so numeric text is formatted with the
                // configured precision.
                retVal = Double.valueOf(valueToString);
            }
            catch (NumberFormatException ignored)
            {
            }
        }
        return retVal;
    }

    private DecimalFormat formatter;

    public HorizontalAlignment getHorizontalAlignment()
    {
        return horizontalAlignment;
    }

    public CellRenderer setHorizontalAlignment(HorizontalAlignment align)
    {
        this.horizontalAlignment = align;
        return this;
    }

    /**
     * The value is expected to be from 0 to 999.
     *
     * @return the column width
     */
    public int getColumnWidth()
    {
        return columnWidth;
    }

    /**
     * Sets the column width preference.
     *
     * @param columnWidth column width from 0 to 999
     * @return this
     *
     * @throws IllegalArgumentException if the width is less than 0 or exceeds 999
     */
    public CellRenderer setColumnWidth(int columnWidth)
    {
        if(columnWidth < 0)
            throw new IllegalArgumentException("column width cannot be less than 0");

        if(columnWidth > 999)
            throw new IllegalArgumentException("column width cannot be greater than 999");

        this.columnWidth = columnWidth;
        return this;
    }

    /**
     * Uses a standard {@link DecimalFormat} and generates a format specific to a given number of digits.
     *
     * @param precision digits right of the decimal, from 0 to 3
     * @return this
     *
     * @throws IllegalArgumentException if precision is less than 0 or greater than 3
     */
    public CellRenderer setPrecision(int precision)
    {
        if(precision < 0)
            throw new IllegalArgumentException("digits right of decimal cannot be less than 0");

        if(precision > 3)
            throw new IllegalArgumentException("digits right of decimal cannot be greater than 3");

        // The formatter is replaced rather than modified, so a failed range check leaves the
        // previous precision in place.
        formatter = new DecimalFormat(getPrecisionFormat(precision));
        return this;
    }

    /**
     * Builds the DecimalFormat pattern, for example 0 gives "0" and 3 gives "0.000".
     */
    private String getPrecisionFormat(int precision)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("0");
        // The decimal point is added only when digits follow it, avoiding a trailing "." in
        // precision 0 output.
        if(precision > 0)
            builder.append(".");

        builder.append("0".repeat(Math.max(0, precision)));
        return builder.toString();

    }
}
