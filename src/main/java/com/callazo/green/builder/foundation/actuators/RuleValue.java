package com.callazo.green.builder.foundation.actuators;

/**
 * One named condition of the enabling rules (e.g. "a view is open"), holding whether it is true
 * now. Rule lists refer to the instance, so its value is updated in place.
 */
public class RuleValue
{
    private boolean value;

    /**
     * The value starts as false.
     */
    public RuleValue()
    {
    }

    public RuleValue(boolean value)
    {
        this.value = value;
    }

    public boolean getValue()
    {
        return value;
    }

    /**
     * Every rule holding this instance sees the change; nothing is notified.
     */
    public void setValue(boolean value)
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return String.valueOf(value);
    }
}
