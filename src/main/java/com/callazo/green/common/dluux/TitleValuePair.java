package com.callazo.green.common.dluux;

/**
 * An item of a drop down list: the title shown and the value kept. Two pairs are equal when
 * their values are.
 */
public class TitleValuePair
{
    protected String title;
    protected String value;

    public TitleValuePair()
    {
    }

    public TitleValuePair(String title, String value)
    {
        this.title = title;
        this.value = value;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    /**
     * Only value counts: pairs with different titles but the same value are equal, so a list finds
     * an item by its value.
     */
    public boolean equals(Object other)
    {
        if (!(other instanceof TitleValuePair))
        {
            return false;
        }
        String otherValue = ((TitleValuePair) other).value;
        return value == null ? otherValue == null : value.equals(otherValue);
    }

    public int hashCode()
    {
        // Uses value alone, to match equals.
        return value == null ? 0 : value.hashCode();
    }

    /**
     * @return the title, as shown in the list
     */
    public String toString()
    {
        // Swing lists show toString, so a null title shows as empty.
        return title == null ? "" : title;
    }
}
