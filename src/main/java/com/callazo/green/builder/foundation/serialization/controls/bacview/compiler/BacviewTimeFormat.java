/*
 * Describes a time layout as an ordered array mixing TIME_FORMAT fields and literal text, and
 * keeps a static map from layout strings to the predefined layouts. The String constructor looks a
 * key up in that map, toString rebuilds a key from the array, and equals compares those rebuilt
 * strings, so for each predefined layout toString returns exactly its map key.
 * BacviewTimeControlCompiler walks getTimeFormat in order to emit fields and separators.
 */
package com.callazo.green.builder.foundation.serialization.controls.bacview.compiler;

import java.util.HashMap;

public class BacviewTimeFormat
{
    /**
     * Token strings: toString writes "24" for HOURS24 and "HH" for HOURS, and the combined keys
     * are spelled with those same tokens so they match toString output.
     */
    public static final String HH = "24";
    public static final String HH_AM = "HH";
    public static final String MM = "MM";
    public static final String SS = "SS";
    public static final String AM_PM = "AM";
    public static final String HH_MM_SS_AM = "HH:MM:SS AM";
    public static final String HH_MM_SS = "24:MM:SS";
    public static final String HH_MM_AM = "HH:MM AM";
    public static final String HH_MM = "24:MM";
    public static final String MM_SS = "MM:SS";

    /**
     * The live fields a layout can contain; literal separators are held as plain Strings instead.
     */
    public enum TIME_FORMAT
    {
        HOURS24,
        HOURS,
        MINUTES,
        SECONDS,
        AM_PM;
    }

    /**
     * Shared mutable registry returned directly by getFormatMap, so entries added through it are
     * visible to every caller and to the String constructor.
     */
    private static HashMap<String, BacviewTimeFormat> FORMAT_MAP = new HashMap<String, BacviewTimeFormat>();

    public static HashMap<String, BacviewTimeFormat> getFormatMap()
    {
        return FORMAT_MAP;
    }

    /**
     * Returns every registered layout; HashMap gives no defined iteration order, so the array
     * order can't be relied on.
     */
    public static BacviewTimeFormat[] getAvailableFormats()
    {
        BacviewTimeFormat[] formats = new BacviewTimeFormat[FORMAT_MAP.size()];
        return FORMAT_MAP.values().toArray(formats);
    }

    /**
     * Each entry's array, rendered by toString, reproduces the key it is stored under, e.g. HOURS,
     * ":", MINUTES, " ", AM_PM gives "HH:MM AM".
     */
    static
    {
        //The objects in the format array can either be a String literal
        //or a TIME_FORMAT enum for a value we need to render
        FORMAT_MAP.put(HH_AM, new BacviewTimeFormat(new Object[]
                {
                        TIME_FORMAT.HOURS
                }));

        FORMAT_MAP.put(BacviewTimeFormat.HH, new BacviewTimeFormat(new Object[]
                {
                        TIME_FORMAT.HOURS24
                }));

        FORMAT_MAP.put(BacviewTimeFormat.MM, new BacviewTimeFormat(new Object[]
                {
                        TIME_FORMAT.MINUTES
                }));

        FORMAT_MAP.put(BacviewTimeFormat.SS, new BacviewTimeFormat(new Object[]
                {
                        TIME_FORMAT.SECONDS
                }));

        FORMAT_MAP.put(BacviewTimeFormat.AM_PM, new BacviewTimeFormat(new Object[]
                {
                        TIME_FORMAT.AM_PM
                }));

        FORMAT_MAP.put(BacviewTimeFormat.HH_MM_SS_AM, new BacviewTimeFormat(new Object[]
                {
                        TIME_FORMAT.HOURS, ":", TIME_FORMAT.MINUTES, ":", TIME_FORMAT.SECONDS, " ", TIME_FORMAT.AM_PM
                }));

        FORMAT_MAP.put(BacviewTimeFormat.HH_MM_SS, new BacviewTimeFormat(new Object[]
                {
                        TIME_FORMAT.HOURS24, ":", TIME_FORMAT.MINUTES, ":", TIME_FORMAT.SECONDS
                }));

        FORMAT_MAP.put(BacviewTimeFormat.HH_MM_AM, new BacviewTimeFormat(new Object[]
                {
                        TIME_FORMAT.HOURS, ":", TIME_FORMAT.MINUTES, " ", TIME_FORMAT.AM_PM
                }));

        FORMAT_MAP.put(BacviewTimeFormat.HH_MM, new BacviewTimeFormat(new Object[]
                {
                        TIME_FORMAT.HOURS24, ":", TIME_FORMAT.MINUTES
                }));

        FORMAT_MAP.put(BacviewTimeFormat.MM_SS, new BacviewTimeFormat(new Object[]
                {
                        TIME_FORMAT.MINUTES, ":", TIME_FORMAT.SECONDS
                }));
    }

    /**
     * Held by reference in both constructors and in copy, never duplicated.
     */
    private Object[] format;

    public Object[] getTimeFormat()
    {
        return format;
    }

    public BacviewTimeFormat(Object[] format)
    {
        this.format = format;
    }

    /**
     * A null or empty string yields the single literal "NONE", which the compiler would emit as
     * screen text; any other string must be a key in FORMAT_MAP, and the registered instance's
     * array is reused.
     */
    public BacviewTimeFormat(String format)
    {
        if(format == null || format.length() < 1)
            this.format = new Object[]{"NONE"};
        else
            this.format = FORMAT_MAP.get(format).getTimeFormat();
    }

    @Override
    public String toString()
    {
        String formatString = "";

        for(Object formatObject : this.format)
        {
            if(formatObject instanceof TIME_FORMAT)
            {
                switch ((TIME_FORMAT)formatObject)
                {
                    case HOURS24 :
                        formatString += HH;
                        break;

                    case HOURS :
                        formatString += HH_AM;
                        break;

                    case MINUTES :
                        formatString += MM;
                        break;

                    case SECONDS :
                        formatString += SS;
                        break;

                    case AM_PM :
                        formatString += AM_PM;
                        break;
                }
            }
            else if(formatObject instanceof String)
            {
                formatString += (String)formatObject;
            }
        }
        return formatString;
    }

    @Override
    public boolean equals(Object compareObject)
    {
        if(compareObject != null && compareObject instanceof BacviewTimeFormat && compareObject.toString().equals(this.toString()))
            return true;
        else
            return false;
    }

    /**
     * The copy shares this instance's array rather than duplicating it.
     */
    public BacviewTimeFormat copy()
    {
        BacviewTimeFormat copy = new BacviewTimeFormat(this.format);

        return copy;
    }
}
