/*
 * Pairs a fixed RGB color with a resource key and an integer default value; StatusColorPaletteMap
 * uses that default both as the initial mapping and as the lookup id for status values.
 */
package com.callazo.green.builder.foundation.association;

import java.awt.Color;

public class StatusColor
{
    private Color color;
    private String resourceKey;
    private int defaultValue;

    /**
     * java.awt.Color throws IllegalArgumentException if any component is outside 0 to 255.
     */
    public StatusColor(int red, int green, int blue, String resourceKey, int defaultValue)
    {
        color = new Color(red, green, blue);
        this.resourceKey = resourceKey;
        this.defaultValue = defaultValue;
    }

    public String getResourceKey()
    {
        return resourceKey;
    }

    public int getDefaultValue()
    {
        return defaultValue;
    }

    public Color getColor()
    {
        return color;
    }
}
