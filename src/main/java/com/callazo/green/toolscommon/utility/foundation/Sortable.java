package com.callazo.green.toolscommon.utility.foundation;

/**
 * An item of a sortable table: it compares itself with another item by the column given as its
 * compare index (-1 while no column is chosen).
 */
public abstract class Sortable implements Comparable
{
    protected int compareIndex = -1;

    public int getCompareIndex()
    {
        return compareIndex;
    }

    /**
     * Items sorted under one index need resorting after it changes.
     */
    public void setCompareIndex(int compareIndex)
    {
        this.compareIndex = compareIndex;
    }
}
