package com.callazo.viewbuilder.touchview.foundation.view.control.textfield;

/**
 * A representation of a beginning and ending character range selection.
 */
public class CellRange
{

    /**
     * The range beginning index.
     */
    int beginIndex;

    /**
     * The range ending index.
     */
    int endIndex;

    /**
     * Constructs an empty range (0:0).
     */
    public CellRange()
    {
    }

    /**
     * @param beginIndex CellRange beginning index.
     * @param endIndex CellRange ending index.
     */
    CellRange(int beginIndex, int endIndex)
    {
        this.beginIndex = beginIndex;
        this.endIndex  = endIndex;
    }

    /**
     * An attribute access method.
     * <p/>
     * Attribute name: spanning.
     * @return True if the beginning and ending index differ.
     */
    public boolean isSpanning()
    {
        // Equal indexes mean a caret with no selection, such as the default 0:0.
        return !(beginIndex == endIndex);
    }

    /**
     * Checks if the provided 'index' is >= beginIndex AND index is < endIndex.
     *
     * @param index Character index.
     *
     * @return True if within range.
     */
    public boolean indexInRange(int index)
    {
        // The range is half-open, so 2:5 covers indexes 2, 3 and 4, and 3:3 contains nothing.
        return (index >= beginIndex && index < endIndex);
    }

    /**
     * Creates a String representation of the starting and ending index.
     *
     * @return The String representation of this instance.
     */
    @Override
    public String toString()
    {
        return(beginIndex + ":" + endIndex);
    }
}
