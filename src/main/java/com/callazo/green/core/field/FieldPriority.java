package com.callazo.green.core.field;

import com.callazo.green.common.CJDataValueException;

/**
 * Priorities of field (device) requests. Service queues take lower numbers first, so alarm
 * acknowledgements go before what a user is looking at, and that before background work
 * (downloads, parameter uploads, reports).
 */
public enum FieldPriority
{
    FIELDACK(10),
    GRAPHICS(20),
    DEFAULT(30),
    DOWNLOAD(40),
    PARSTAMP(50),
    PARUPLOAD(60),
    REPORT(70);

    private final int value;

    FieldPriority(int value)
    {
        this.value = value;
    }

    public int intValue()
    {
        return value;
    }

    /**
     * The boxed form of intValue, for calls that take an Integer.
     */
    public Integer getInteger()
    {
        return Integer.valueOf(value);
    }

    /**
     * The priority of a name, in any case (e.g. "graphics").
     *
     * @throws CJDataValueException if no priority has that name
     */
    public static FieldPriority fromString(String name) throws CJDataValueException
    {
        // A null name falls through to the exception.
        if (name != null)
        {
            for (FieldPriority priority : values())
            {
                // The name is trimmed and matched ignoring case, so " Graphics " gives GRAPHICS.
                if (priority.name().equalsIgnoreCase(name.trim()))
                    return priority;
            }
        }
        throw new CJDataValueException("Unknown field priority: " + name);
    }
}
