/*
 * A row and column cell on a keypad display's character grid, adding a copy, a Point view and a
 * signed cell-count distance that follows the grid row by row.
 */
package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.common.foundation.table.CellPosition;

import java.awt.Point;

public class BacviewCellPosition extends CellPosition<BacviewCellPosition>
{
    public BacviewCellPosition(CellPosition position)
    {
        super(position);
    }

    public BacviewCellPosition(int row, int column)
    {
        super(row, column);
    }

    @Override
    public BacviewCellPosition copy()
    {
        return new BacviewCellPosition(row, column);
    }

    /**
     * Maps row to x and column to y.
     */
    public Point getLocation()  {   return new Point(row, column);  }

    /**
     * Counts cells from the argument to this position row by row, using the screen's row-0 column
     * count as every row's width. The result is positive when this ranks after the argument,
     * negative when before, and zero when compareTo calls them equal. Example with 40 columns,
     * from (0,30) to (2,5): 40 - 30 + 5 = 15, plus 40 for the whole middle row, gives 55.
     */
    public int distanceFrom(BacviewCellPosition cellPosition, BacviewScreen screen)
    {
        CellPosition    smallerPosition                 = null,
                        largerPosition                  = null;

        int             directionSign                   = 1;

        if (this.compareTo(cellPosition) > 0)
        {
           smallerPosition  = cellPosition;
           largerPosition   = this;
        }
        else
        if (this.compareTo(cellPosition) >= 0)
            return 0;
        else
        {
            directionSign   = -1;
            smallerPosition = this;
            largerPosition  = cellPosition;
        }

        int columnCount = screen.columnCount(0);

        int         rowCount    = largerPosition.row - smallerPosition.row + 1;
        int         cellCount   = 0;
        if (rowCount == 1)
            cellCount = largerPosition.column - smallerPosition.column;
        else if (rowCount > 1)
        {
            cellCount = columnCount - smallerPosition.column + largerPosition.column;
            if (rowCount > 2)
                cellCount += columnCount * (rowCount - 2);
        }

        return directionSign * cellCount;
    }
}
