/*
 * Describes a grid of cell pieces, each carrying its own row and column. Building the UI renders
 * each cell's single content piece and hands the non-null results, with their cells, to the
 * interaction's table factory. The editing methods keep positions consistent: moveCells groups
 * cells into a row grid, reorders whole rows and writes the new indices back, sortCells orders the
 * child list by position, and removeEmptyCells drops blank cells and unused rows. All of them
 * assume every child is a TableCellEditorPiece placed inside the declared size.
 */
package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TableEditorPiece implements EditorDefinitionPiece {

    /**
     * Held by reference, so the caller, getChildPieces and the editing methods share one list.
     * sortCells and removeEmptyCells change it in place, so it must be modifiable.
     */
    private List<EditorDefinitionPiece> subComponents;
    /**
     * Size of the row grid. Every cell row must be below it, or building the grid throws an index
     * error. removeEmptyCells lowers it to the rows that still hold content.
     */
    private int numberOfRows;
    private int numberOfColumns;

    /**
     * Construct a new table editor piece
     *
     * @param subComponents list of table cell editor pieces
     * @param numberOfRows the number of rows the table should display
     * @param numberOfColumns the number of columns the table should display
     */
    public TableEditorPiece(List<EditorDefinitionPiece> subComponents, int numberOfRows, int numberOfColumns) {
        this.numberOfRows = numberOfRows;
        this.numberOfColumns = numberOfColumns;
        this.subComponents = subComponents;
    }

    public EditorDefinitionPiece copy(boolean deepCopy) {
        // The children go through the shared copy utility with the same deepCopy flag, and the
        // grid size is copied as plain values.
        return new TableEditorPiece(EditorDefinitionPieceUtility.copyEditorDefinitionPiece(getChildPieces(), deepCopy), numberOfRows, numberOfColumns);
    }

    public List<EditorDefinitionPiece> getChildPieces() {
        return subComponents;
    }

    /**
     * Only the exact runtime class is compared, so tables of different sizes or contents count as
     * equivalent.
     */
    public boolean isEquivalent(EditorDefinitionPiece otherPiece, boolean forHelp) {
        return otherPiece.getClass() == this.getClass();
    }

    public int getNumberOfColumns() {
        return numberOfColumns;
    }

    public int getNumberOfRows() {
        return numberOfRows;
    }

    public Object buildUIObject(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier, DisplayedFieldFactory.Interaction interaction, List<DisplayedField> allDisplayedFields, LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled, EquipmentClassification equipmentClassification) {

        List<TableCellInfo> tableCells = new ArrayList<TableCellInfo>();

        Iterator cellIterator = getChildPieces().iterator();
        while (cellIterator.hasNext()) {
            TableCellEditorPiece tableCell = (TableCellEditorPiece) cellIterator.next();

            if (!tableCell.getChildPieces().isEmpty()) {//If there is no child pieces we do not need to save it

                EditorDefinitionPiece cellContents = tableCell.getChildPieces().get(0);//Table cell pieces only have one component in their list of sub-objects

                Object uiObject = cellContents.buildUIObject(editor, valueSetIdentifier, interaction, allDisplayedFields, lockedFromUser, designTimeEnabled, equipmentClassification);

                // A cell whose content builds to null gets no entry, so the factory can receive
                // fewer entries than there are cells.
                if (uiObject != null) {
                    tableCells.add(new TableCellInfo(tableCell, uiObject));
                }
            }
        }

        return interaction.createTable(this, tableCells);
    }


    /**
     * Row and column are read from the cell on each call rather than stored, so they follow any
     * later setRow on that cell.
     */
    public static class TableCellInfo {
        public TableCellEditorPiece tableCellEditorPiece;

        public TableCellInfo(TableCellEditorPiece tableCellEditorPiece, Object uiObject) {
            this.tableCellEditorPiece = tableCellEditorPiece;
            this.uiObject = uiObject;
        }
        public Object uiObject;
        public int getRow() {
            return tableCellEditorPiece.getRow();
        }
        public int getColumn() {
            return tableCellEditorPiece.getColumn();
        }
    }


    /**
     * Moves whole rows, not single cells. Each row holding one of cellsToMove goes up when
     * moveBefore is true and down otherwise. Afterwards every cell's row is rewritten to the index
     * its row array ended at: if the array that was row 2 ends at index 1, each of its cells gets
     * setRow(1). Columns and the order of the child list are unchanged.
     */
    public void moveCells(List<TableCellEditorPiece> cellsToMove, boolean moveBefore) {
        List<TableCellEditorPiece[]> cellsAsListOfRows = getCellsAsListOfRows();  //save original table structure
        // cellsAsListOfRows is a list of array of cells elements, where each array is a row and each element of the
        // array is a cell
        List<TableCellEditorPiece[]> uniqueRows = getUniqueRows(cellsToMove, cellsAsListOfRows);

        ReorderableList<TableCellEditorPiece[]> reorderableList = new ReorderableList<TableCellEditorPiece[]>(cellsAsListOfRows);

        if (moveBefore) {
            reorderableList.moveUp(uniqueRows);
        } else {
            reorderableList.moveDown(uniqueRows);
        }

        // Every row is renumbered, not only the selected ones, so rows displaced by the move also
        // get their new index.
        for (int row = 0; row < reorderableList.size(); row++) {
            TableCellEditorPiece[] tableCellEditorPieces = reorderableList.get(row);
            if (tableCellEditorPieces != null) {
                for (int column = 0; column < tableCellEditorPieces.length; column++) {
                    TableCellEditorPiece tableCellEditorPiece = tableCellEditorPieces[column];
                    if (tableCellEditorPiece != null) { // Update all non-empty cells with new row location.
                        tableCellEditorPiece.setRow(row);
                    }
                }
            }
        }
    }

    /**
     * @return The table as a list of array of cells, where each list element represents a row and each element
     *         of a row array represents a table cell.  If there is no cell at a position then the array element will be null.
     */
    private List<TableCellEditorPiece[]> getCellsAsListOfRows() {
        // Each row slot gets an array even when it is unused, so a list index equals a row number.
        // For example, with 2 rows and 3 columns, a cell at row 1, column 2 lands in
        // cells.get(1)[2].
        List<TableCellEditorPiece[]> cells = new ArrayList<TableCellEditorPiece[]>(numberOfRows);

        for (int index = 0; index < numberOfRows; index++) {
            cells.add(new TableCellEditorPiece[numberOfColumns]);
        }

        for (EditorDefinitionPiece editorDefinitionPiece : subComponents) {
            TableCellEditorPiece tableCellEditorPiece = (TableCellEditorPiece) editorDefinitionPiece;
            TableCellEditorPiece[] row = cells.get(tableCellEditorPiece.getRow());
            // If two cells share a position, the later one in the child list overwrites the
            // earlier one in the grid.
            row[tableCellEditorPiece.getColumn()] = tableCellEditorPiece;
        }

        return cells;
    }

    /**
     * @return list of rows containing at least one of the given cells, each row listed once.
     */
    private List<TableCellEditorPiece[]> getUniqueRows(List<TableCellEditorPiece> sourceEditorDefinitionPieces, List<TableCellEditorPiece[]> rows) {
        List<TableCellEditorPiece[]> selectedRows = new ArrayList<TableCellEditorPiece[]>();

        for (TableCellEditorPiece tableCellEditorPiece : sourceEditorDefinitionPieces) {
            TableCellEditorPiece[] row = rows.get(tableCellEditorPiece.getRow());
            // Arrays do not override equals, so contains matches the same row slot rather than
            // equal contents. Several selected cells on one row therefore add that row only once.
            if (!selectedRows.contains(row)) {
                selectedRows.add(row);
            }
        }

        return selectedRows;
    }

    public void sortCells() {

        // Sorts the shared list in place by row, then column. For example, (1,0), (0,2), (0,1)
        // becomes (0,1), (0,2), (1,0). The sort is stable, so cells sharing a position keep their
        // order.
        Collections.sort(subComponents, new Comparator<EditorDefinitionPiece>() {
            public int compare(EditorDefinitionPiece o1, EditorDefinitionPiece o2) {

                TableCellEditorPiece c1 = (TableCellEditorPiece) o1;
                TableCellEditorPiece c2 = (TableCellEditorPiece) o2;

                Integer row1 = c1.getRow();
                Integer row2 = c2.getRow();

                if (!row1.equals(row2)) {

                    return row1.compareTo(row2);
                }

                Integer column1 = c1.getColumn();
                Integer column2 = c2.getColumn();

                return column1.compareTo(column2);
            }
        });

    }

    /**
     * Removes effectively empty cells, then each row left without content, and sets numberOfRows
     * to the rows that remain. For example, with 3 rows where only rows 0 and 2 keep content, row
     * 2's cells become row 1 and numberOfRows becomes 2.
     */
    public void removeEmptyCells() {


        // Every row starts at zero, so a row with no content cells is still visited and counted as
        // unused.
        HashMap<Integer, Integer> rowUsageMap = new HashMap<Integer, Integer>(numberOfRows);

        for (int i = 0; i < numberOfRows; i++) {
            rowUsageMap.put(i, 0);
        }

        Iterator<EditorDefinitionPiece> iterator = subComponents.iterator();
        while (iterator.hasNext()) {
            TableCellEditorPiece tableCellEditorPiece = (TableCellEditorPiece) iterator.next();
            if (isCellEffectivelyEmpty(tableCellEditorPiece)) {
                iterator.remove();

            } else {

                Integer rowInteger = tableCellEditorPiece.getRow();
                Integer usages = rowUsageMap.get(rowInteger);
                usages++;
                rowUsageMap.put(rowInteger, usages);
            }
        }

        int trueRowCount = 0;
        // Rows are visited from the last key to the first. Removing a row renumbers only the rows
        // above it, so a row still to be visited keeps its number as long as the keys come out in
        // ascending order.
        Object[] rowUsageArray = rowUsageMap.keySet().toArray();
        for (int index = rowUsageArray.length - 1; index >= 0; index--) {
            Integer row = (Integer) rowUsageArray[index];

            Integer usages = rowUsageMap.get(row);

            if (usages == 0) {
                // The blank cells on this row were already removed above, so this call in effect
                // only shifts the higher rows down by one.
                removeAllCellsOnRow(row);
            } else {
                trueRowCount++;
            }
        }

        numberOfRows = trueRowCount;
    }

    /**
     * A cell counts as empty when it has no child, or exactly one child that is a
     * CheckBoxSpacerEditorPiece or a RowPiece with a null display name key and no children. The
     * class checks are exact, so subclasses count as content.
     */
    private boolean isCellEffectivelyEmpty(TableCellEditorPiece tableCellEditorPiece) {
        if (tableCellEditorPiece.getChildPieces().isEmpty()) {
            return true;

        } else if (tableCellEditorPiece.getChildPieces().size() > 1) {
            return false;

        } else {

            EditorDefinitionPiece editorDefinitionPiece = tableCellEditorPiece.getChildPieces().get(0);

            if (editorDefinitionPiece.getClass() == CheckBoxSpacerEditorPiece.class) {
                //cell is considered empty
                return true;
            } else if (editorDefinitionPiece.getClass() == RowPiece.class) {

                RowPiece rowPiece = (RowPiece) editorDefinitionPiece;

                if (rowPiece.getDisplayNameKey() == null && rowPiece.getChildPieces().isEmpty()) {
                    return true;
                }

            }
        }

        return false;
    }

    /**
     * Cells on higher rows move down one, so row numbers stay contiguous with the lowered
     * numberOfRows.
     */
    private void removeAllCellsOnRow(int rowToRemove) {
        Iterator<EditorDefinitionPiece> iterator = subComponents.iterator();
        while (iterator.hasNext()) {
            TableCellEditorPiece tableCellEditorPiece = (TableCellEditorPiece) iterator.next();
            int currentRow = tableCellEditorPiece.getRow();

            if (currentRow == rowToRemove) {
                //remove
                iterator.remove();
            } else if (currentRow > rowToRemove) {
                // adjust
                tableCellEditorPiece.setRow(currentRow - 1);
            }
        }
    }
}
