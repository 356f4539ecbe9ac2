/*
 * Formats numeric values stored as strings into locale-specific display text and parses display
 * text back into plain numeric strings. The constructor picks whole-number or real behaviour from
 * the data type and sets up two DecimalFormat instances: one for normal output and one for
 * exponential output. toDisplayString multiplies by the scaling factor, rounds to the resolution
 * and then chooses a format. fromDisplayString divides by the factor and, when a node is attached,
 * validates the result against that node.
 */
package com.callazo.green.web.coreaccess.formatters;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreDoubleNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.DataType;
import com.callazo.green.core.data.NodeType;

import java.text.DecimalFormat;
import java.util.Locale;

public class NumberFormatter extends FormatterBase
{
    private static final String EXPONENT_FORMATSTRING = "0.###E0";
    private Locale locale;
    /**
     * Set by the constructor; once true, setMaxDigitsToRight has no further effect.
     */
    boolean isInteger;
    CoreNode node = null;
    boolean useScaling = false;
    double scalingFactor = 1;
    short dataType;
    DecimalFormat formater = null;
    DecimalFormat exponentFormatter;
    double resolution = -1;
    /**
     * Magnitudes at or above this limit, and non-zero reals below EXPONENT_BOUNDARY_SMALL, are
     * shown in exponential form.
     */
    private static final double EXPONENT_BOUNDARY_LARGE = 4.294967296E09;
    private static final double EXPONENT_BOUNDARY_SMALL = 1e-09;	// We don't want to display any numbers smaller than this in non-exponential format
    boolean trim = false;

    public NumberFormatter(short dataType, Locale locale)
    {
        // A Spanish locale without a country is replaced by Spanish with Mexico before any
        // formatter is built, so both formatters use that locale's symbols.
        if (locale.getLanguage().equals("es") && (locale.getCountry() == null || locale.getCountry().length() == 0)) {
            locale = new Locale("es", "MX");
        }
        this.dataType = dataType;
        this.locale = locale;
        formater = (DecimalFormat)DecimalFormat.getNumberInstance(this.locale);
        formater.setGroupingUsed(false);
        exponentFormatter = (DecimalFormat)DecimalFormat.getNumberInstance(this.locale);
        exponentFormatter.applyPattern(EXPONENT_FORMATSTRING);
        switch (dataType)
        {
        case 3:
        case 4:
            // These data types are formatted as whole numbers
            formater.setParseIntegerOnly(true);
            // This call comes before isInteger is set to true; setMaxDigitsToRight returns early
            // for integers, so reversing the order would leave the fraction digits unset.
            setMaxDigitsToRight(0);
            setMinDigitsToLeft(1);
            isInteger = true;
            break;
        default:
            formater.setParseIntegerOnly(false);
            setMaxDigitsToRight(Integer.MAX_VALUE);
            setMinDigitsToLeft(1);
            isInteger = false;
        }
    }

    public String fromDisplayString(String display) throws CJDataValueException
    {
        if (display == null)
            return display;
        display = removeForcedWidth(display, false);
        // if the display string is the display for null value return null (this is a way to clear the setting)
        if (display.equals(getDisplayIfValueNull()))
            return null;
        // Commas are turned into dots so that both "3,5" and "3.5" parse as 3.5 with Java's
        // locale-independent parsers.
        display = display.replace(',', '.');
        if (isInteger)
        {
            try
            {
                long longValue = Long.parseLong(display);
                // Integer input is divided by the scaling factor and truncated, so "25" with a
                // factor of 10 is stored as "2".
                if (useScaling && longValue != 0 && scalingFactor != 0)
                    display = Long.toString((long)(longValue/scalingFactor));
                else
                    display = Long.toString(longValue);
            }
            catch (NumberFormatException nfe)
            {
                throw new CJDataValueException("Invalid number format for an integer. " + nfe.getMessage());
            }
        }
        else
        {
            try
            {
                double doubleValue = Double.parseDouble(display);
                if (useScaling && doubleValue != 0 && scalingFactor != 0)
                    display = Double.toString(doubleValue/scalingFactor);
                else
                    display = Double.toString(doubleValue);
            }
            catch (NumberFormatException nfe)
            {
                throw new CJDataValueException("Invalid number format for a real. " + nfe.getMessage());
            }
        }
        if (node != null)
        {
            if (!DataType.isNumericDataType(dataType))
                throw new CJDataValueException("Invalid data type for a number: "  + NodeType.toString(node.getNodeType()));
            node.validate(CoreNodeConstants.VALUE, display);
        }
        return display;
    }

    public String toDisplayString(String value)
    {
        String display = null;
        if (value != null)
        {
            double numericalValue = Double.parseDouble(value);
            if (useScaling)
                numericalValue = numericalValue * scalingFactor;
            if (resolution > 0)    // Value needs to be rounded to the specified resolution
               numericalValue = CoreDoubleNode.limitPrecision(numericalValue, resolution);
            // Exponential form is used for any value whose magnitude is at least the large
            // boundary, or for a non-integer, non-zero value smaller in magnitude than the small
            // boundary. For example, 5e9 becomes "5e+9" and 1.5e-10 becomes "1.5e-10".
            if (Math.abs(numericalValue) >= EXPONENT_BOUNDARY_LARGE || !(isInteger || numericalValue == 0 || !(Math.abs(numericalValue) < EXPONENT_BOUNDARY_SMALL)))    // We want to display in exponential format
            {
               display = fixUpExponentialNotation(exponentFormatter.format(numericalValue),Math.abs(numericalValue) >= EXPONENT_BOUNDARY_LARGE);
            }
            else    // We want to display normally
            {
               // When fixed fraction digits are set, the value is rounded half-up first, so with
               // two digits 3.14159 * 100 = 314.159 rounds to 314 and then becomes 3.14.
               if (formater.getMinimumFractionDigits() > 0)
                {
                    double scale = Math.pow(10, formater.getMinimumFractionDigits());
                    numericalValue = (Math.round(numericalValue * scale)) / scale;
               }
                
                display = formater.format(numericalValue);
            }
            // Trimming removes trailing zeros and then a bare point, so "2.500" becomes "2.5" and
            // "3.000" becomes "3". It only looks for '.', and only when something comes before it.
            if (trim == true)
            {
                String strval = display;
                int dotIndex = strval.indexOf(".");
                if (dotIndex > 0) // trim trailing zeroes if the number has something after the decimal point
                {
                while ((strval.endsWith("0") || strval.endsWith(".")))
                {
                    // check if we are about to drop the dot
                    // if strval ends with '.' we will delete it and stop processing
                    boolean done = false;
                    if (strval.endsWith("."))
                        done = true;
                    strval = strval.substring(0, strval.length()-1);
                    if (done)
                        break;
                }
                }
                display = strval;
            }
        }
        if (display == null)
            display =  getDisplayIfValueNull();
        return forceStringWidth(display, false);
    }

    /**
     * Lowercases the exponent marker and, for large values only, adds an explicit '+' after it, so
     * "5E9" becomes "5e+9" while "1.5E-10" only becomes "1.5e-10".
     */
    private String fixUpExponentialNotation(String formatted, boolean isLarge)
    {
       int indexOfE = formatted.indexOf('E');
       if (indexOfE >= 0)
       {
          StringBuffer newStr = new StringBuffer(formatted);
          newStr.setCharAt(indexOfE, 'e');
          if (isLarge)
          {
             newStr.insert(indexOfE+1, '+');
          }
          return newStr.toString();
       }
       else
       {
          return formatted;
       }
    }

    public void setMinDigitsToLeft(int val)
    {
        if (val < 0) val = 0;
        formater.setMinimumIntegerDigits(val);
    }

    /**
     * A negative count means unlimited, which allows from zero up to any number of fraction
     * digits. Any other count fixes the minimum and maximum to the same value, so 2 always prints
     * two decimals.
     */
    public void setMaxDigitsToRight(int val)
    {
        if (isInteger) return;
        if (val < 0)  val = Integer.MAX_VALUE;
        if (val == Integer.MAX_VALUE)
        {
            formater.setMaximumFractionDigits(Integer.MAX_VALUE);
            formater.setMinimumFractionDigits(0);
        }
        else
        {
            formater.setMaximumFractionDigits(val);
            formater.setMinimumFractionDigits(val);
        }
    }

    public void setNode(CoreNode val)
    {
        node = val;
    }

    /**
     * Unlike the minutes and seconds formatter, a zero factor turns scaling off rather than being
     * ignored.
     */
    public void setScalingFactor(double scale)
    {
        if (scale == 0)
            useScaling = false;
        else
            useScaling = true;
        scalingFactor = scale;
    }

    public void setShowplus(boolean val)
    {
        if (val)
            formater.setPositivePrefix("+");
        else
            formater.setPositivePrefix("");
    }

    public void setResolution(double resolution)
    {
        this.resolution = resolution;
    }

    public double getResolution()
    {
        return resolution;
    }

    public boolean isTrim()
    {
        return trim;
    }

    public void setTrim(boolean trim)
    {
        this.trim = trim;
    }
}
