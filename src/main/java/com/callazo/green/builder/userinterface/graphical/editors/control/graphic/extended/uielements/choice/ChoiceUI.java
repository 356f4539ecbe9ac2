/*
 * Pairs a Choice with the text shown for it. toString returns that text, so list and combo
 * components display it, while value checks go to the wrapped choice.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.choice;

import java.util.Objects;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ChoiceUI
{
    private Choice choice;
    private String displayName;

    public ChoiceUI(Choice choice, String displayName)
    {
        this.choice = choice;
        this.displayName = displayName;
    }

    public Choice getChoice()
    {
        return choice;
    }

    @Override
    public String toString()
    {
        return displayName;
    }

    public boolean hasValue(String currentValue)
    {
        return Objects.equals(currentValue, choice.getValue());
    }

    public String getValue()
    {
        return choice.getValue();
    }

    @Override
    public boolean equals(Object that)
    {
        // Compares all fields by reflection, so two wrappers are equal only if both the display
        // text and the choices are equal.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode()
    {
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
