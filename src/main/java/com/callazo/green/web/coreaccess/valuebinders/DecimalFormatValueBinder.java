package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.Association;

import java.text.DecimalFormat;

/**
 * Formats the primitive value as a decimal number, using "0.##" unless a pattern argument is
 * given.
 */
public class DecimalFormatValueBinder extends PrimitiveValueBinder
{

    private DecimalFormat formatter = null;

    /**
     * Creates a {@link DecimalFormatValueBinder} instance with the default format which
     * is "0.##".
     */
    public DecimalFormatValueBinder()
    {
        formatter = new DecimalFormat("0.##");
    }

    /**
     * Creates a {@link DecimalFormatValueBinder} instance.  The <code>args</code> parameter
     * must be non-null.
     *
     * @param args arguments to this handler factory.  This includes an optional
     *             decimal format string.  Use "0.##", "#.00", "#.###".
     */
    public DecimalFormatValueBinder(String[] args)
    {
        // use the default decimal formatter, 2 numbers after the period
        String numberFormat = "0.##";

        // check to see if we have a format string
        if (args.length > 0)
            numberFormat = args[0];

        // An invalid pattern makes DecimalFormat throw IllegalArgumentException here, at
        // construction time.
        formatter = new DecimalFormat(numberFormat);
    }

    @Override
    public void setValue(Association assoc, String value)
    {
    }

    @Override
    public String getValue(Association assoc) throws CoreExpressionException
    {
        String value = super.getValue(assoc);
        String formattedValue = null;

        // parse the value to format it
        if (formatter != null && value != null)
        {
            // A non-numeric value throws NumberFormatException out of getValue. With "0.##", 3.456
            // formats as "3.46" and 2.0 formats as "2".
            double numValue = Double.parseDouble(value);
            formattedValue = formatter.format(numValue);
        }

        return formattedValue;
    }
}
