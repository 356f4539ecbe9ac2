package com.callazo.logicbuilder.userinterface.pmt;

/**
 * Row and column of one table cell, used to remember where a search in the mapping table is.
 */
public class CellLocation
{
    private int row;
    private int column;

    public CellLocation(int row, int column)
    {
        this.row = row;
        this.column = column;
    }

    public int getRow()
    {
        return row;
    }

    public int getColumn()
    {
        return column;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof CellLocation))
            return false;
        CellLocation other = (CellLocation) o;
        return row == other.row && column == other.column;
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals: row 1, column 2 gives 33. Different cells may share a hash, such
        // as (0, 33).
        return row * 31 + column;
    }
}
