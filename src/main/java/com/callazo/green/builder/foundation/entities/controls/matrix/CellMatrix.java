/*
 * Holds a grid of cells as a list of Row lists and converts between a flat index, which counts
 * cells across the rows in order, and a row/column CellPosition. The two position methods are
 * inverses for positions inside the matrix. copyCellMatrix builds new rows of shallowCopy cells.
 * copyArrayMatrix builds new rows from the existing ones without copying each cell.
 */
package com.callazo.green.builder.foundation.entities.controls.matrix;

import com.callazo.green.builder.foundation.entities.controls.matrix.cell.Cell;
import com.callazo.green.common.foundation.table.CellPosition;

import java.util.ArrayList;
import java.util.List;

public class CellMatrix extends ArrayList<Row> {

    public CellMatrix()
    {
        super();
    }

    public CellMatrix(int initialCapacity) {
        super(initialCapacity);
    }

    public CellMatrix(List<Row> rows) {
        super(rows);
    }

    /**
     * Each cell copies itself through shallowCopy, so a CharacterCell copy gets its own size but
     * shares the preview image, and a ControlCell copy shares its control.
     */
    public static  CellMatrix copyCellMatrix(CellMatrix cellMatrix)
    {
        CellMatrix copiedCellMatrix = new CellMatrix(cellMatrix.size());

        for (Row rowOfCells : cellMatrix) {
            Row copiedRowOfCells = new Row(rowOfCells.size());

            for (Cell cell : rowOfCells) {
                copiedRowOfCells.add(cell.shallowCopy());
            }

            copiedCellMatrix.add(copiedRowOfCells);
        }

        return copiedCellMatrix;
    }

    public CellMatrix copyCellMatrix() {
        return copyCellMatrix(this);
    }

    /**
     * Passes each source row to the Row constructor instead of calling shallowCopy on its cells.
     */
    public static CellMatrix copyArrayMatrix(CellMatrix cellMatrix) {
        CellMatrix copiedArrayMatrix = new CellMatrix(cellMatrix.size());

        for (int rowIndex = 0; rowIndex < cellMatrix.size(); rowIndex++) {
            copiedArrayMatrix.add(new Row(cellMatrix.get(rowIndex)));
        }

        return copiedArrayMatrix;
    }

    public CellMatrix copyArrayMatrix() {
        return copyArrayMatrix(this);
    }

    /**
     * Precondition: rowIndex is at most size(); at exactly size() one empty row is appended and
     * returned.
     */
    public Row getRow(int rowIndex) {
        if (rowIndex >= size()) {
            addRow();
        }

        Row row = get(rowIndex);
        return row;
    }

    public Row addRow() {
        Row newRow = new Row();
        add(newRow);

        return newRow;
    }

    /**
     * Matches by identity, not equals; when nothing matches, the result is size(), one past the
     * last index.
     */
    public int getRowsIndex(Row row) {
        int rowsIndex = 0;
        for (Row rowInMatrix : this) {
            if (row == rowInMatrix) {
                return rowsIndex;
            }

            rowsIndex++;
        }

        return rowsIndex;
    }

    public int getRowFromIndexPosition(int indexPosition) {
        CellPosition cellPosition = getCellPositionFromIndexPosition(indexPosition);
        if (cellPosition != null) {
            return cellPosition.row;
        }

        return -1;
    }

    /**
     * cumulativeIndexPosition is the flat index of the last cell seen so far, starting at -1, and
     * relativeCellPosition drops by each skipped row's length. With rows of 3 and 2 cells and
     * index 4, the total after row 0 is 2, so relative becomes 1; after row 1 the total is 4,
     * giving row 1, column 1.
     */
    public CellPosition getCellPositionFromIndexPosition(int indexPosition) {
        int rowIndex = 0;
        int cumulativeIndexPosition = -1;
        int relativeCellPosition = indexPosition;

        for (Row row : this) {
            cumulativeIndexPosition += row.size();
            if ( cumulativeIndexPosition >= indexPosition) {
                return new CellPosition(rowIndex, relativeCellPosition);
            }

            relativeCellPosition -= row.size();
            rowIndex++;
        }

        // Reached when the index is past the last cell or there are no rows.
        return null;
    }

    /**
     * @param cellPosition the position of the cell to locate within the array entry. A 0/0 position is interpreted as
     * being at the start of the document (index value 0)
     * @return the index position within the array entry list of the cell referenced by <code>cellPosition</code>
     */
    public int getIndexPositionFromCellPosition(CellPosition cellPosition) {
        int indexPosition = 0;
        // With rows of 3 and 2 cells, row 1, column 1 gives 3 + 1 = 4; getRow here can append a
        // row when cellPosition.row exceeds the last index.
        for (int rowIndex = 0; rowIndex < cellPosition.row; rowIndex++) {
            indexPosition+=getRow(rowIndex).size();
        }
        indexPosition += cellPosition.column;

        return indexPosition;
    }
}
