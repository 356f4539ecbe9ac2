/*
 * A start-to-end run of keypad cells that can report how far a cell lies outside it and which cell
 * sits at its middle, both measured along the grid row by row.
 */
package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.common.foundation.table.CellRange;

public class BacviewCellRange extends CellRange<BacviewCellPosition>
{
    public BacviewCellRange(BacviewCellPosition cellPosition1, BacviewCellPosition cellPosition2)
    {
        super(cellPosition1, cellPosition2);
    }

    /**
     * Returns zero for cells inside the range, ends included. Otherwise it returns the signed
     * distance to the nearer end, taking the end's value on a tie. The result is positive when the
     * cell lies before the range and negative when after.
     */
    public int distanceFromThisRange(BacviewCellPosition cellPosition, BacviewScreen bacviewScreen)
    {
        if (start.compareTo(cellPosition) <= 0 && end.compareTo(cellPosition) >= 0)
            return 0;

        int distanceFromStart = start.distanceFrom(cellPosition, bacviewScreen),
            distanceFromEnd   = end.distanceFrom(cellPosition, bacviewScreen);

        return (Math.abs(distanceFromStart) < Math.abs(distanceFromEnd) ? distanceFromStart : distanceFromEnd);
    }
    public BacviewCellPosition getCenterCellPosition(BacviewScreen bacviewScreen)
    {
        int columnCount = bacviewScreen.columnCount(0);
        int rowCount   = end.row - start.row;

        int cellCount   = 0;
        if (rowCount > 0)
        {
            cellCount = columnCount - start.column + end.column + 1;
            if (rowCount > 1)
                cellCount += columnCount * (rowCount - 1);
        }
        else
        {
            cellCount = end.column + 1 - start.column;
        }

        // Counts cells inclusively, then takes the lower middle. On 40 columns, the 4 cells from
        // (0,38) to (1,1) give 4 / 2 - 1 = 1 step after start, while 5 cells would give 2.
        int centerCellCountFromStart    = cellCount / 2  - (cellCount % 2 > 0 ? 0 : 1);

        BacviewCellPosition centerCellPosition = start;

        for (int cellIndex = 0; cellIndex < (centerCellCountFromStart); ++cellIndex)
            centerCellPosition = bacviewScreen.getCellPositionAfter(centerCellPosition, true, false);

        return centerCellPosition;
    }
}
