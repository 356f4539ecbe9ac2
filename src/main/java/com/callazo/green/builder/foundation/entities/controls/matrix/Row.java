package com.callazo.green.builder.foundation.entities.controls.matrix;

import com.callazo.green.builder.foundation.entities.controls.matrix.cell.Cell;

import java.util.ArrayList;
import java.util.Collection;

/**
 * One row of a cell matrix: its cells from left to right, and whether the row was started by
 * wrapping the row above it (as opposed to an explicit line break).
 */
public class Row extends ArrayList<Cell> {

    /**
     * Starts false; only the copy constructors and setIsWrapped change it.
     */
    private boolean isWrapped = false;

    public Row() {
        super();
    }

    public Row(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * A new row holding the same cell instances; a source Row also passes on its wrapped flag.
     */
    public Row(Collection<? extends Cell> cells) {
        super(cells);
        // Only a Row source carries a flag; any other collection gives an unwrapped row.
        if (cells instanceof Row) {
            isWrapped = ((Row) cells).isWrapped;
        }
    }

    /**
     * A new row holding the same cell instances, marked as wrapped or not.
     */
    public Row(Collection<? extends Cell> cells, boolean isWrapped) {
        super(cells);
        this.isWrapped = isWrapped;
    }

    public boolean isWrapped() {
        return isWrapped;
    }

    public void setIsWrapped(boolean isWrapped) {
        this.isWrapped = isWrapped;
    }

    /**
     * The leftmost cell, or null for an empty row.
     */
    public Cell firstCell() {
        return isEmpty() ? null : get(0);
    }

    /**
     * The rightmost cell, or null for an empty row.
     */
    public Cell lastCell() {
        return isEmpty() ? null : get(size() - 1);
    }

    /**
     * Rows are equal when they hold as many cells and each cell is equal to the one at the same
     * place (Cell.isEqual); the wrapped flag is not compared.
     */
    public boolean isEqual(Row row) {
        // A null row or a different size decides at once; otherwise cells are compared in order,
        // stopping at the first mismatch.
        if (row == null || row.size() != size()) {
            return false;
        }
        for (int index = 0; index < size(); index++) {
            // Cells of this row must not be null, since each is asked to compare itself.
            if (!get(index).isEqual(row.get(index))) {
                return false;
            }
        }
        return true;
    }
}
