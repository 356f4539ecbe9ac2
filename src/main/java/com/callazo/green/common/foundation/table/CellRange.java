package com.callazo.green.common.foundation.table;

/**
 * A range of cells between an anchor position, where a selection started, and a drifting
 * position, which follows the cursor. start and end are those two positions in reading order (the
 * same objects, so moving start or end moves the range).
 *
 * @param <T> type of the positions
 */
public class CellRange<T extends CellPosition>
{
    protected T anchor;
    protected T drifting;
    public T start;
    public T end;

    /**
     * A range of the one cell at the position.
     */
    @SuppressWarnings("unchecked")
    public CellRange(T position)
    {
        // A copy, so the anchor and drifting positions are separate objects even though both start
        // at the same cell.
        this(position, (T) position.copy());
    }

    public CellRange(T anchorPosition, T driftingPosition)
    {
        this.anchor = anchorPosition;
        this.drifting = driftingPosition;
        order();
    }

    @SuppressWarnings("unchecked")
    private void order()
    {
        // This must run again after every change to anchor or drifting. When the positions are
        // equal, the anchor becomes start.
        if (anchor.compareTo(drifting) <= 0)
        {
            start = anchor;
            end = drifting;
        }
        else
        {
            start = drifting;
            end = anchor;
        }
    }

    public T getStart()
    {
        return start;
    }

    public T getEnd()
    {
        return end;
    }

    public T getAnchorPosition()
    {
        return anchor;
    }

    public T getDriftingPosition()
    {
        return drifting;
    }

    /**
     * Moves the drifting end of the range, the anchor staying.
     */
    @SuppressWarnings("unchecked")
    public void updateDriftingLocation(T position)
    {
        // The position is stored as a copy, so later changes to the caller's object do not move
        // the range.
        drifting = (T) position.copy();
        order();
    }

    /**
     * Makes the range the one cell at the position.
     */
    @SuppressWarnings("unchecked")
    public void equalize(T position)
    {
        // Two separate copies, so start and end never share one object.
        anchor = (T) position.copy();
        drifting = (T) position.copy();
        order();
    }

    /**
     * @return whether the range covers more than the one cell at its start
     */
    public boolean isSpanning()
    {
        return start.compareTo(end) != 0;
    }

    /**
     * @return whether cells lie between start and end (end not counted)
     */
    public boolean spansCells()
    {
        // After order(), start is never after end, so this agrees with isSpanning.
        return start.compareTo(end) < 0;
    }

    /**
     * @return whether the position lies in the range, its end excluded
     */
    public boolean withinRangeEndExclusive(CellPosition position)
    {
        // For example, in the range (0,0)-(1,2), (1,1) is inside but (1,2) is not.
        return start.compareTo(position) <= 0 && end.compareTo(position) > 0;
    }

    /**
     * @return whether the row lies between the rows of start and end, both included
     */
    public boolean rowWithinSpan(int row)
    {
        // Only rows are compared. Columns are ignored, and both end rows count.
        return row >= start.row && row <= end.row;
    }

    @SuppressWarnings("unchecked")
    public CellRange<T> copy()
    {
        // A deep copy: the new range shares no position object with this one.
        return new CellRange<T>((T) anchor.copy(), (T) drifting.copy());
    }

    public String toString()
    {
        return start + "-" + end;
    }
}
