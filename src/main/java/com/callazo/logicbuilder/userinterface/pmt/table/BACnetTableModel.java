package com.callazo.logicbuilder.userinterface.pmt.table;

import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Table model for BACnet properties whose public column indexes exclude the leading columns;
 * reads, writes and headers are shifted by startingColumn before reaching the base model.
 */
public class BACnetTableModel extends TableModel {

    //Excel is indexed at one, not zero nor two.  Thus one starting column must always be added to each column
    public static final int excelIndexOffset = 1;


    public BACnetTableModel(ReorderableList mappableProperties, String[] columnKeys,
                            LanguageInfo languageInfo, boolean isSortable, int[] anchorValues) {
        super(mappableProperties, columnKeys, languageInfo, isSortable, anchorValues);
    }

    @Override
    public void setValueAt (Object value, int rowIndex, int columnIndex) {
        // Callers pass a visible column index; adding startingColumn turns it into the base
        // model's column, e.g. visible 0 with startingColumn 2 becomes base column 2.
        super.setValueAt(value, rowIndex, columnIndex + startingColumn);
    }

    @Override
    public String getStringValueAt(int row, int column) {
        return super.getStringValueAt(row, column + startingColumn);
    }

    @Override
    public String getHeaderValue(int column) {
        return super.getHeaderValue(column + startingColumn);
    }

    @Override
    public int getNumberOfColumns() {
        return super.getNumberOfColumns();
    }
    
    @Override
    public int getRealColumnCount() {
        // The column that holds the Excel row number is not counted, so this is one less than the
        // base model's count.
        return super.getRealColumnCount() - excelIndexOffset;
    }

    @Override
    public void setColumnsAs(List<String> columnValues) {
        // Maps each imported column position to the first real column whose name matches it
        // exactly; imported names with no match get no map entry.
        columnIndexMap.clear();
        for (int i = 0; i < columnValues.size(); i++) {
            String searchValue = columnValues.get(i);
            // The bound is inclusive, so the real column at index getRealColumnCount() is also
            // searched, making up for the one column subtracted there.
            for (int j = 0; j <= getRealColumnCount(); j++) {
                String columnName = getRealColumnName(j);
                if (searchValue.equals(columnName)) {
                    columnIndexMap.put(i, j);
                    break;
                }
            }
        }
    }

    @Override
    public boolean setRowValues(List<String> rowValues, int rowIndex) {
        boolean didSetValues = true;


        // Looks up where each anchor column sits in the imported row, so the anchor cells of that
        // row can be compared with the table.
        int[] rowValueColumns = new int[anchorValues.length];
        for (int i = 0; i < anchorValues.length; i++) {
            rowValueColumns[i] = getImportedColumnIndex(anchorValues[i]);
        }

        //figure out which row the anchor values belong to
        int realRowIndex = -1;

        List<String> anchorValuesList = new ArrayList<String>();
        for (int column : rowValueColumns) {
            anchorValuesList.add(rowValues.get(column).trim());
        }

        List<String> foundValues = new ArrayList<String>();
        // A table row matches when its anchor values equal the imported anchor values, column by
        // column; the first such row wins.
        for (int i = 0; i < getNumberOfRows(); i++) {
            foundValues.clear();
            for (int col : anchorValues) {
                // anchorValues hold base column indexes, so startingColumn is subtracted to get
                // back to the visible index that getStringValueAt expects.
                String candidateValue = getStringValueAt(i, col - startingColumn).trim();
                foundValues.add(candidateValue);
            }
            if (anchorValuesList.equals(foundValues)) {
                realRowIndex = i;
                break;
            }
        }

        if (realRowIndex >= 0) {
            //set the correct column to the correct value
            for (int column = 0; column < rowValues.size(); column++) {
                // Imported columns get their entry in columnIndexMap from setColumnsAs; a column
                // left unmapped gives null here and is skipped.
                Integer mappedCol = columnIndexMap.get(column);
                if (mappedCol == null) {
                    continue;
                }
                int realCol = mappedCol;
                // Anchor columns are left as they are because they identify the row; only editable
                // cells are written.
                if (isNotAnchorColumn(anchorValues, realCol) && column >= 0 && isCellEditable(realRowIndex, realCol)) {
                    setValueAt(rowValues.get(column), realRowIndex, realCol - startingColumn);
                }
            }

            //we must add two, one for zero index one for the header
            setValueAt(Integer.toString(rowIndex + 2), realRowIndex, excelIndexOffset);
        } else {
            // No table row matched the anchor values, so nothing is written and the caller gets
            // false.
            didSetValues = false;
        }
        return didSetValues;
    }

    /**
     * Writes the same value into the Excel row-number column of every row.
     */
    public void setAllExcelIDs(String value) {
        for (int i = 0; i < getNumberOfRows(); i++) {
            setValueAt(value, i, excelIndexOffset);
        }
    }
}
