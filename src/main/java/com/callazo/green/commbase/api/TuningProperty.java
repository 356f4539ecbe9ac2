package com.callazo.green.commbase.api;

import com.callazo.green.common.CJNamedIntValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A named timeout of the communication code. Timeouts made with createTimeout are registered by
 * name, start from the system property of that name when it holds a number (else the default),
 * and can be listed and changed at run time (shell command "settimeout").
 */
public class TuningProperty extends CJNamedIntValue
{
    /**
     * A TreeMap, so getAllTimeouts and showTimeouts list the timeouts sorted by name. Every access
     * holds this map's lock.
     */
    private static final Map<String, TuningProperty> timeouts = new TreeMap<String, TuningProperty>();

    /**
     * Unregistered timeout with a fixed value.
     */
    public TuningProperty(int value)
    {
        // The empty name is never put in the map, so getTimeout and setTimeout can't reach this
        // instance.
        this("", value);
    }

    public TuningProperty(String name, int value)
    {
        super(name, value);
    }

    /**
     * The registered timeout of that name, made on first use.
     * @param name the name, also the system property that may override the default
     * @param defaultValue value when the property is not set or not a number
     */
    public static TuningProperty createTimeout(String name, int defaultValue)
    {
        // Lookup and insert run under one lock, so two threads asking for the same name share one
        // instance and a later setTimeout reaches both.
        synchronized (timeouts)
        {
            TuningProperty tp = timeouts.get(name);
            if (tp == null)
            {
                int value = defaultValue;
                String prop = System.getProperty(name);
                if (prop != null)
                {
                    try
                    {
                        // Surrounding blanks are allowed (" 500 " gives 500). "5s" or an
                        // out-of-range number keeps the default.
                        value = Integer.parseInt(prop.trim());
                    }
                    catch (NumberFormatException e)
                    {
                        // keep the default
                    }
                }
                tp = new TuningProperty(name, value);
                // Later calls with the same name get this first instance; their defaultValue is
                // ignored.
                timeouts.put(name, tp);
            }
            return tp;
        }
    }

    /**
     * @return the registered timeout of that name, or null
     */
    public static TuningProperty getTimeout(String name)
    {
        synchronized (timeouts)
        {
            return timeouts.get(name);
        }
    }

    /**
     * Changes a registered timeout; unknown names are ignored.
     */
    public static void setTimeout(String name, int value)
    {
        TuningProperty tp = getTimeout(name);
        if (tp != null) tp.setValue(value);
    }

    /**
     * @return the registered timeouts, sorted by name
     */
    public static Collection getAllTimeouts()
    {
        synchronized (timeouts)
        {
            // A copy, so callers iterate it without the lock and can't change the registry through
            // it.
            return new ArrayList<TuningProperty>(timeouts.values());
        }
    }

    /**
     * @return one "name = value" line per registered timeout
     */
    public static List showTimeouts()
    {
        List<String> lines = new ArrayList<String>();
        for (Object o : getAllTimeouts())
        {
            TuningProperty tp = (TuningProperty) o;
            lines.add(tp.getName() + " = " + tp.getValue());
        }
        return lines;
    }
}
