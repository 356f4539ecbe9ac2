/*
 * Keeps ten fixed status colors in a list and a mutable map from each color to an integer value,
 * starting at its default. Values can be changed by color or by a status number matched against
 * the defaults, reset with setDefaults, and checked with areAllAtDefault. Because StatusColor does
 * not override equals or hashCode, the map is keyed by object identity: RED_TOO_COLD and
 * RED_TOO_HOT share the same RGB yet stay separate entries.
 */
package com.callazo.green.builder.foundation.association;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class StatusColorPaletteMap
{
    /**
     * Static and shared by every palette map. Their defaults run from 1 to 10 with no repeats, so
     * a status number matches at most one color.
     */
    public static StatusColor RED_TOO_COLD = new StatusColor(255, 0, 0, "image-association.color.too-cold-red", 2);
    public static StatusColor DARK_BLUE = new StatusColor(0, 51, 255, "image-association.color.dark-blue", 3);
    public static StatusColor LIGHT_BLUE = new StatusColor(51, 204, 255, "image-association.color.light-blue", 4);
    public static StatusColor GREEN = new StatusColor(0, 204, 0, "image-association.color.green", 5);
    public static StatusColor SPECKELED_GREEN = new StatusColor(0, 204, 0, "image-association.color.speckled-green", 6);
    public static StatusColor YELLOW = new StatusColor(255, 255, 102, "image-association.color.yellow", 7);
    public static StatusColor ORANGE = new StatusColor(255, 153, 0, "image-association.color.orange", 8);
    public static StatusColor RED_TOO_HOT = new StatusColor(255, 0, 0, "image-association.color.too-hold-red", 9);
    public static StatusColor GRAY = new StatusColor(153, 153, 153, "image-association.color.gray", 1);
    public static StatusColor WHITE = new StatusColor(255, 255, 255, "image-association.color.white", 10);

    private HashMap mappedEntries = new HashMap(10);
    private List colors = new Vector();

    public StatusColorPaletteMap()
    {
        addColor(RED_TOO_COLD);
        addColor(DARK_BLUE);
        addColor(LIGHT_BLUE);
        addColor(GREEN);
        addColor(SPECKELED_GREEN);
        addColor(YELLOW);
        addColor(ORANGE);
        addColor(RED_TOO_HOT);
        addColor(GRAY);
        addColor(WHITE);
    }

    private void addColor(StatusColor color)
    {
        colors.add(color);
        mappedEntries.put(color, Integer.valueOf(color.getDefaultValue()));
    }

    /**
     * Returns -1 for a color never put in this map, for example a StatusColor created outside the
     * ten constants.
     */
    public int getMappedValue(StatusColor color)
    {
        Integer value = (Integer)mappedEntries.get(color);
        if(value == null)
            return -1;
        else
            return value.intValue();
    }

    /**
     * Accepts any color, but a color outside the list is not reset by setDefaults or checked by
     * areAllAtDefault.
     */
    public void setMappedValue(StatusColor color, int value)
    {
        mappedEntries.put(color, Integer.valueOf(value));
    }

    /**
     * Finds the color whose default equals statusValue; for example 5 selects GREEN. A number with
     * no match, such as 11, is ignored.
     */
    public void setMappedValue(int statusValue, int mappedValue)
    {
        StatusColor statusColor = getStatusColor(statusValue);
        if(statusColor == null)
            return;
        setMappedValue(statusColor, mappedValue);
    }

    /**
     * Linear search that stops at the first color whose default matches, returning null when none
     * does.
     */
    private StatusColor getStatusColor(int statusValue)
    {
        Iterator iterator = colors.iterator();
        StatusColor soughtColor = null;
        while(iterator.hasNext() && (soughtColor == null))
        {
            soughtColor = (StatusColor)iterator.next();
            if(soughtColor.getDefaultValue() != statusValue)
                soughtColor = null;
        }
        return soughtColor;
    }

    public void setDefaults()
    {
        Iterator iterator = colors.iterator();
        while(iterator.hasNext())
        {
            StatusColor variableColor = (StatusColor)iterator.next();
            mappedEntries.put(variableColor, Integer.valueOf(variableColor.getDefaultValue()));
        }
    }

    /**
     * Returns the internal list itself, so a caller's changes to it also change what setDefaults
     * and areAllAtDefault walk over.
     */
    public List getColors()
    {
        return colors;
    }

    /**
     * Stops at the first color whose mapped value differs from its default. Every listed color has
     * an entry, because addColor put one in and nothing removes it.
     */
    public boolean areAllAtDefault()
    {
        Iterator iterator = colors.iterator();
        boolean allAtDefault = true;
        while(iterator.hasNext() && allAtDefault)
        {
            StatusColor variableColor = (StatusColor)iterator.next();
            Integer value = (Integer)mappedEntries.get(variableColor);
            allAtDefault = (value.intValue() == variableColor.getDefaultValue());
        }
        return allAtDefault;
    }

}
