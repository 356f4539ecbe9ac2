/*
 * Holds one row of the menu-order table as a fixed array of cells, one per dialog column, and
 * paints them left to right. While painting it records each cell's drawn width and returns the
 * tallest cell's height. A layout pass stores the row's vertical position and height through
 * setLocationInfo, separate from the height that paint returns.
 */
package com.callazo.logicbuilder.userinterface.graphical.rnetmenuorder;

import com.callazo.logicbuilder.foundation.services.RnetMenuOrderEditor;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.Arrays;

import javax.swing.ImageIcon;

public class SubLine {
    /**
     * Indexed by Column ordinal, so the array length follows the Column enum and getCellAtColumn
     * maps a column straight to its cell.
     */
    private Cell[] cells = new Cell[RnetMenuOrderDialog.Column.values().length];
    private StringCell indexCell;
    private int yLocation;
    private int height;

    SubLine(ImageIcon icon, boolean showIndex, String headerString, boolean indentHeader, String valuesString, RnetMenuOrderEditor.ScreenOption firstOption, RnetMenuOrderEditor.ScreenOption secondOption) {
        cells[RnetMenuOrderDialog.Column.Icon.ordinal()] = new ImageCell(icon);
        // With showIndex false the column still gets an empty StringCell, so painting draws
        // nothing there. indexCell then stays null, and paint never fills in a number.
        if (showIndex) cells[RnetMenuOrderDialog.Column.Index.ordinal()] = indexCell = new StringCell(null);
        else cells[RnetMenuOrderDialog.Column.Index.ordinal()] = new StringCell(null);
        if (indentHeader) cells[RnetMenuOrderDialog.Column.HeaderString.ordinal()] = new IndentedStringCell(headerString);
        else cells[RnetMenuOrderDialog.Column.HeaderString.ordinal()] = new StringCell(headerString);
        cells[RnetMenuOrderDialog.Column.ValuesString.ordinal()] = new StringCell(valuesString);

        cells[RnetMenuOrderDialog.Column.FirstOption.ordinal()] = new OptionCheckboxCell(firstOption);
        cells[RnetMenuOrderDialog.Column.SecondOption.ordinal()] = new OptionCheckboxCell(secondOption);
    }

    public int paint(Graphics2D g2d, int index, float lineBaseLineY, int[] columnXPositions, int[] columnWidths, HighlightType highlightType) {
        // The row number is rewritten on every paint, so it follows the index the caller passes;
        // for example, an index of 3 draws "3".
        if (indexCell != null) indexCell.setString(Integer.toString(index));
        int height = 0;
        Dimension cellSizeInfo = new Dimension();
        // columnXPositions is read and columnWidths is written for each column, so both need at
        // least as many entries as there are cells. One Dimension is reused for every cell.
        for (int col = 0; col < cells.length; col++) {
            Cell cell = cells[col];
            int x = columnXPositions[col];
            cell.paint(g2d, x, lineBaseLineY, cellSizeInfo, highlightType);
            columnWidths[col] = cellSizeInfo.width;
            // The local height shadows the field, so the returned value is the tallest cell just
            // drawn, not the stored layout height.
            height = Math.max(height, cellSizeInfo.height);
        }
        return height;
    }

    int getHeight() {
        return height;
    }

    int getyLocation() {
        return yLocation;
    }

    void setLocationInfo(int yLocation, int height) {
        this.yLocation = yLocation;
        this.height = height;
    }

    public Cell getCellAtColumn(RnetMenuOrderDialog.Column column) {
        return cells[column.ordinal()];
    }

    @Override
    public String toString() {
        return "SubLine " +
                " indexCell=" + indexCell +
                " yLocation=" + yLocation +
                " height=" + height +
                " cells=" + (cells == null ? null : Arrays.asList(cells));
    }

}
