package com.callazo.green.common.foundation.pmt.snvt;

/**
 * One field of a network variable type, by position, with the resource key of its name.
 */
public class Element
{
    private final int index;
    private final String nameKey;

    /**
     * Kept as given; SnvtOutlet makes the key "snvt.element." plus the field name.
     */
    public Element(int index, String nameKey)
    {
        this.index = index;
        this.nameKey = nameKey;
    }

    public int getIndex()
    {
        return index;
    }

    public String getNameKey()
    {
        return nameKey;
    }

    /**
     * @return the name key, which lists look up as text
     */
    public String toString()
    {
        return nameKey;
    }
}
