package com.callazo.green.common;

/**
 * An int value with a name, e.g. a timeout handed to a protocol stack or a service request.
 * The value may be changed while it is shared, so holders always read the current one.
 */
public class CJNamedIntValue
{
    private final String name;
    /**
     * volatile so a change made on one thread is seen by holders reading on others.
     */
    private volatile int value;

    public CJNamedIntValue(String name, int value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
    }

    /**
     * For name timeout and value 30 this gives timeout=30.
     */
    public String toString()
    {
        return name + "=" + value;
    }
}
