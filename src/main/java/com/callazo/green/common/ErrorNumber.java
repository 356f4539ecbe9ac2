package com.callazo.green.common;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Texts of the product's error numbers. The text of a number is the entry of that number in the
 * message language resource ({@link PropertyResource#MESSAGE_LANGUAGE}), with the arguments put
 * in its {0}, {1}... places. A number without a text reads "Error #n" ("Information #n" for
 * information messages) followed by its arguments.
 */
public class ErrorNumber
{
    private static final CJTrace trace = new CJTrace(ErrorNumber.class);

    /**
     * An operation on an equipment's pages failed (a logic page's blocks cannot be found): the
     * number EquipmentPageMaker logs when it cannot make an equipment's pages.
     */
    public static final int EQUIPMENT_OPERATION_FAILED = 1003;

    private ErrorNumber()
    {
    }

    public static String numberToText(int errorNumber)
    {
        return numberToText(errorNumber, false, null);
    }

    /** The text in the system language. */
    public static String numberToText(int errorNumber, boolean isInfo, Object[] args)
    {
        return numberToText(errorNumber, systemResource(), isInfo, args);
    }

    /** The text from the given resource (the system language's if null). */
    public static String numberToText(int errorNumber, PropertyResource resource, boolean isInfo, Object[] args)
    {
        if (resource == null)
            resource = systemResource();
        String key = String.valueOf(errorNumber);
        try
        {
            // The resource is still null when the program has no language resources, and the text
            // falls back to "Error #n".
            if (resource != null && resource.hasKey(key))
            {
                String pattern = resource.lookup(key);
                // Without args the pattern comes back untouched. With args MessageFormat treats
                // quotes and braces specially: "Device {0} failed" with "D1" gives "Device D1
                // failed".
                return args == null || args.length == 0 ? pattern
                    : new MessageFormat(pattern, resource.getLocale()).format(args);
            }
        }
        catch (RuntimeException e)
        {
            // A bad pattern or a failed lookup is not passed on; the number text below is used
            // instead.
            if (trace.detail)
                trace.error("No text for error number " + errorNumber, e);
        }
        // 1003 with args "a" and 5 gives "Error #1003: a 5".
        StringBuilder sb = new StringBuilder(isInfo ? "Information #" : "Error #").append(errorNumber);
        if (args != null && args.length > 0)
        {
            sb.append(':');
            for (Object arg : args)
                sb.append(' ').append(arg);
        }
        return sb.toString();
    }

    private static PropertyResource systemResource()
    {
        try
        {
            Locale locale = LanguageManager.getSystemLocale();
            // A new resource is built on every call.
            return new PropertyResource(locale, PropertyResource.MESSAGE_LANGUAGE);
        }
        catch (RuntimeException e)
        {
            // no language resources in this program
            return null;
        }
    }
}
