/*
 * Builds NumberFormatter instances and derives their fraction digits and rounding resolution from
 * a core node. When no right-digit count is given, the count is taken from the node's resolution:
 * that is either a sibling "resolution" child for present_value and locked_value nodes, or the
 * node's display resolution attribute otherwise. The string helpers turn null or empty input into
 * null.
 */
package com.callazo.green.web.coreaccess.formatters;

import com.callazo.green.core.data.CoreNode;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumberFormatterFactory
{
    public static NumberFormatter createNumberFormatter(CoreNode node, short dataType, Integer leftDigits, Integer rightDigits, double scalingFactor, boolean showPlus, boolean usesValue, Locale locale)
    {
        Integer minLeftDigits = leftDigits;
        Integer maxRightDigits = rightDigits;

        // A digit count derived from the resolution also forces the left-digit minimum to 1,
        // overriding any leftDigits argument.
        if (maxRightDigits == null && node != null)
        {
            maxRightDigits = getDigRightOfDecimalFromResolution(node);
            if (maxRightDigits != null)
                minLeftDigits = new Integer(1);
        }

        NumberFormatter nFormatter = null;
        nFormatter = new NumberFormatter(dataType, locale);
        if (minLeftDigits != null)
            nFormatter.setMinDigitsToLeft(minLeftDigits);
        if (maxRightDigits != null)
            nFormatter.setMaxDigitsToRight(maxRightDigits);
        nFormatter.setScalingFactor(scalingFactor);
        nFormatter.setShowplus(showPlus);
        nFormatter.setNode(node);
        // Rounding to the resolution happens only when the caller says the node's value is being
        // formatted.
        if (usesValue && node != null)
        {
            Double resolution = getResolution(node);
            if (resolution != null)
                nFormatter.setResolution(resolution);
            nFormatter.setNode(node);
        }
        return nFormatter;
    }

    public static Double getResolution(CoreNode node)
    {
        String resValue = null;
        if ((node.getReferenceName().equals("present_value") || node.getReferenceName().equals("locked_value")) &&
            node.getParent().hasChild("resolution"))
        {
            // Any failure while reading the sibling resolution is swallowed and leaves the
            // resolution as null.
            try
            {
                resValue = node.getParent().getChild("resolution").getValueString();
            }
            catch (Throwable t)
            {
            }
        }
        else
        {   // Otherwise use the node's display resolution attribute
            if (node.hasAttribute(CoreNode.DISPLAY_RESOLUTION))
                resValue = node.getAttribute(CoreNode.DISPLAY_RESOLUTION);
        }
        if (resValue == null)
            return null;
        // A non-numeric resolution string makes this throw NumberFormatException.
        return new Double(resValue);
    }

    public static Integer getDigRightOfDecimalFromResolution(CoreNode node)
    {
        Integer digRightOfDecimal = null;
        Double resValue = getResolution(node);
        if (resValue != null)
        {
            double res = resValue.doubleValue();
            if (res > 0)
            {
                // Format number in english and get the number of digits to the right of the decimal point.
                DecimalFormat formatter = new DecimalFormat("0.#", new DecimalFormatSymbols(Locale.ENGLISH));
                formatter.setMinimumFractionDigits(0);
                formatter.setMaximumFractionDigits(30);
                String resString = formatter.format(res);
                int dotIndex = resString.lastIndexOf('.');
                if (dotIndex < 0)
                    digRightOfDecimal = new Integer(0);
                else
                    digRightOfDecimal = new Integer(resString.length()-dotIndex-1);
            }
        }
        return digRightOfDecimal;
    }

    public static Integer getInteger(String number)
    {
        if (number == null || number.equalsIgnoreCase(""))
            return null;
        return new Integer(number);
    }

    public static Double getDouble(String number)
    {
        if (number == null || number.equalsIgnoreCase(""))
            return null;
        return new Double(number);
    }
}
