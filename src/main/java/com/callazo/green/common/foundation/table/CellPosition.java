package com.callazo.green.common.foundation.table;

/**
 * The row and column of a cell, ordered row by row (reading order).
 *
 * @param <T> the type copy returns
 */
public class CellPosition<T extends CellPosition<T>> implements Comparable<CellPosition>
{
    /**
     * These fields are public and mutable. A position held as start or end of a CellRange moves
     * that range when changed.
     */
    public int row;
    public int column;

    public CellPosition(int row, int column)
    {
        this.row = row;
        this.column = column;
    }

    public CellPosition(CellPosition position)
    {
        this(position.row, position.column);
    }

    @SuppressWarnings("unchecked")
    public T copy()
    {
        // This always builds a plain CellPosition. A subclass must override copy, or callers
        // expecting T get a ClassCastException.
        return (T) new CellPosition(row, column);
    }

    public void setCellPosition(CellPosition position)
    {
        this.row = position.row;
        this.column = position.column;
    }

    /**
     * @return whether this names a cell, i.e. neither the row nor the column is negative
     */
    public boolean isValid()
    {
        return row >= 0 && column >= 0;
    }

    /**
     * @return negative, zero or positive as this cell comes before, at or after the other one
     */
    public int compareTo(CellPosition other)
    {
        // The row decides first, so (1, 9) comes before (2, 0).
        if (row != other.row)
            return row < other.row ? -1 : 1;
        return Integer.compare(column, other.column);
    }

    public boolean equals(Object other)
    {
        // Equal exactly when row and column match, which is consistent with compareTo and
        // hashCode.
        return other instanceof CellPosition && compareTo((CellPosition) other) == 0;
    }

    public int hashCode()
    {
        // For example, (2, 3) hashes to 2 * 31 + 3 = 65.
        return row * 31 + column;
    }

    public String toString()
    {
        return "(" + row + ", " + column + ")";
    }
}
