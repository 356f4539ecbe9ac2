package com.callazo.green.builder.foundation.entities.controls.graphic.flow.cell;

import com.callazo.green.builder.foundation.entities.ControlContainer;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.matrix.CellMatrix;
import com.callazo.green.builder.foundation.entities.controls.matrix.Row;
import com.callazo.green.builder.foundation.entities.controls.matrix.cell.Cell;
import com.callazo.green.builder.foundation.entities.controls.matrix.cell.CharacterCell;
import com.callazo.green.builder.foundation.entities.controls.matrix.cell.ControlCell;
import com.callazo.green.builder.foundation.entities.controls.matrix.cell.NonbreakingSpaceCell;
import com.callazo.green.builder.foundation.entities.controls.matrix.cell.SpaceCell;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.common.foundation.table.CellPosition;

import java.util.List;

/**
 * Row-of-cells matrix for flow controls that builds character, space and control cells and
 * attaches control cells to a container.
 */
public class FlowCellMatrix extends CellMatrix {

    public FlowCellMatrix() { super(); }
    public FlowCellMatrix(int initialCapacity) { super(initialCapacity); }
    public FlowCellMatrix(List<Row> rows) { super(rows); }

    /**
     * Add a cell using the character as the cell value.
     * @param character cell value.
     * @return added cell.
     */
    public Cell addCell(Character character, Style style, CellPosition cellPosition) {
        Cell addedCell = null;

        // A plain space and the no-break space U+00A0 get their own cell types, so code that uses
        // them can tell them apart from ordinary characters. A null character throws here.
        if(character.equals(' '))
            addedCell = new SpaceCell(style);
        else if(character.equals('\u00A0'))
            addedCell = new NonbreakingSpaceCell(style);
        else
            addedCell = new CharacterCell(character, style);

        // Inserts at the given column, shifting later cells to the right; the row must already
        // exist.
        addCell(addedCell, cellPosition.row, cellPosition.column);
        return addedCell;
    }

    /**
     * Add a cell using the control as the cell value. The
     * control is attached to the specified container.
     */
    public Cell addCell(Control control, ControlContainer controlContainer, CellPosition cellPosition) {
        // The cell is inserted before the control is attached, so if the insert throws, the
        // control's container stays unchanged.
        ControlCell<Control> addCell = new ControlCell<Control>(control);

        addCell(addCell, cellPosition.row, cellPosition.column);
        attachControlCell(addCell, controlContainer);

        return addCell;
    }

    /**
     * Set the control's container to the specified control container and
     * set the control's location to 0,0.
     * @param controlCell controlCell to attach to the container
     * @param controlContainer container to attach controlCell to
     */
    private void attachControlCell(ControlCell<Control> controlCell, ControlContainer controlContainer) {
        // Location is reset to 0,0 so the control is positioned relative to its cell rather than
        // keeping old coordinates.
        controlCell.getControl().setLocation(0,0);
        controlCell.getControl().setContainer(controlContainer);
    }

    /**
     * Set the control's container to null and set the control's
     * location to 0,0.
     * @param controlCell controlCell to unattach from container.
     */
    private void unattachControlCell(ControlCell<Control> controlCell) {
        controlCell.getControl().setLocation(0,0);
        controlCell.getControl().setContainer(null);
    }

    /**
     * Unattach all control cells. Sets the control's container to
     * null and the control's location to 0,0.
     */
    public void unattachControlCells(){
        for(Row row : this) {
            for(Cell cell : row){
                if(cell instanceof ControlCell){
                    unattachControlCell((ControlCell)cell);
                }
            }
        }
    }

    /**
     * Search the CellMatrix and attach all ControlCells to the
     * controlContainer.
     */
    public void attachControlCells(ControlContainer controlContainer){
        for(Row row : this) {
            for(Cell cell : row) {
                if(cell instanceof  ControlCell) {
                    attachControlCell((ControlCell)cell, controlContainer);
                }
            }
        }
    }

    private Cell addCell(Cell cell, Row row, int cellIndex) {
        row.add(cellIndex, cell);

        return cell;
    }

    /**
     * Method to add a Cell to the CellMatrix at a given row index and
     * cell index.
     * @param cell Cell to add.
     */
    public Cell addCell(Cell cell, int rowIndex, int cellIndex){
        return addCell(cell, getRow(rowIndex), cellIndex);
    }

    /**
     * Appends to the end of the row, since the index passed is the row size.
     */
    private Cell addCell(Cell cell, Row row) {
        Cell addCell = addCell(cell, row, row.size());

        return addCell;
    }

    public static FlowCellMatrix copyCellMatrix(CellMatrix cellMatrix) {
        FlowCellMatrix copiedCellMatrix = new FlowCellMatrix(cellMatrix.size());
        Row copiedRowOfCells;

        // Traverse the matrix rows.
        for (Row rowOfCells: cellMatrix) {
            copiedRowOfCells = new Row(rowOfCells.size());

            // Keeps the wrapped flag so the copy keeps the row-break structure of the source.
            copiedRowOfCells.setIsWrapped(rowOfCells.isWrapped());

            for (Cell cell: rowOfCells) {
                // Each cell is shallow-copied, so the cell contents, such as controls, are shared
                // with the source matrix.
                copiedRowOfCells.add(cell.shallowCopy());
            }

            copiedCellMatrix.add(copiedRowOfCells);
        }

        return copiedCellMatrix;
    }

    /**
     * Creates a CellMatrix copy of this CellMatrix. Only
     * creates new Cell and Row objects. The contents contained
     * in the cells are NOT copied, only a reference to the object
     * is added.
     *
     * @return A CellMatrix
     */
    @Override
    public FlowCellMatrix copyCellMatrix() {
        return copyCellMatrix(this);
    }

    public static FlowCellMatrix copyArrayMatrix(CellMatrix cellMatrix){
        FlowCellMatrix copiedArrayMatrix = new FlowCellMatrix(cellMatrix.size());

        for(int rowIndex = 0; rowIndex < cellMatrix.size(); rowIndex++) {
            // Rows are rebuilt from the source rows while the cells themselves are shared, so
            // changing a cell in the copy also affects the original.
            copiedArrayMatrix.add(new Row(cellMatrix.get(rowIndex)));
        }

        return copiedArrayMatrix;
    }

    /**
     * Creates a CellMatrix copy of this CellMatrix. Only
     * creates new a new array that contains references to the
     * Rows in this CellMatrix.
     * @return A CellMatrix
     */
    @Override
    public CellMatrix copyArrayMatrix() {
        return copyArrayMatrix(this);
    }

    /**
     * Determines if the two cell matrixes are equal by comparing
     * each row of cells in the CellMatrix.
     * @param cellMatrix CellMatrix to compare this CellMatrix to.
     * @return True if the CellMatrix's are equal, otherwise false.
     */
    public boolean isEqual(CellMatrix cellMatrix) {
        boolean isEqual = false;

        // Matrices of different sizes are never equal; two empty matrices are equal. The loop
        // stops at the first row that differs.
        if (size() == cellMatrix.size()) {
            isEqual = true;

            // Traverse each row of cells.
            for (int rowIndex = 0; rowIndex < size() && isEqual; rowIndex++) {

                // Get this and that rows of cells.
                Row thisRow = get(rowIndex);
                Row thatRow = cellMatrix.get(rowIndex);

                // Compare each row of cells for equality.
                isEqual = thisRow.isEqual(thatRow);
            }
        }

        return isEqual;
    }



}
