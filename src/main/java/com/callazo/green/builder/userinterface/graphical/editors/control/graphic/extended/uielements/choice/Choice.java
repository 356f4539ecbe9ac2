package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.choice;

import java.util.Objects;

/**
 * One choice of a drop list or radio group: the value stored in the property and the text shown
 * for it, which is either literal text or a resource key of the add-on.
 */
public class Choice
{
    private final String value;
    private final String displayTextOrResourceKey;
    private final boolean isDisplayNameResourceKey;

    /**
     * A choice shown as its own value.
     */
    public Choice(String value)
    {
        // The value doubles as the literal display text, never as a resource key.
        this(value, value, false);
    }

    public Choice(String value, String displayTextOrResourceKey, boolean isDisplayNameResourceKey)
    {
        this.value = value;
        this.displayTextOrResourceKey = displayTextOrResourceKey;
        this.isDisplayNameResourceKey = isDisplayNameResourceKey;
    }

    public String getValue()
    {
        return value;
    }

    public String getDisplayTextOrResourceKey()
    {
        return displayTextOrResourceKey;
    }

    public boolean isDisplayNameResourceKey()
    {
        return isDisplayNameResourceKey;
    }

    @Override
    public boolean equals(Object that)
    {
        if (!(that instanceof Choice))
            return false;
        Choice other = (Choice) that;
        // Two choices with the same value but different display text, or a different key flag, are
        // not equal.
        return isDisplayNameResourceKey == other.isDisplayNameResourceKey
               && Objects.equals(value, other.value)
               && Objects.equals(displayTextOrResourceKey, other.displayTextOrResourceKey);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(value, displayTextOrResourceKey, isDisplayNameResourceKey);
    }

    @Override
    public String toString()
    {
        // The stored value, not the display text, so a component that draws items with toString
        // shows the value.
        return value;
    }
}
