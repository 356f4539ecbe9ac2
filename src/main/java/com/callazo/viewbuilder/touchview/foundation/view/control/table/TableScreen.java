/*
 * Models an editable grid of cells, each holding at most one control, with row buttons down its
 * left edge and column buttons across its top that select, insert, delete and resize rows and
 * columns. Cell changes go first through adjustCellSizes, which evens out a row's heights and a
 * column's widths. Next, adjustCellLocations lays the cells out from the table origin and places
 * the buttons PAINT_SCREEN_OFFSET pixels further in. Last, setSize tells any size listener. The
 * flat controls list mirrors what the cells hold and is what unique ids are checked against, while
 * a clicked button becomes currentSelected, which the insert and delete calls read to choose their
 * position. Painting and preview images are handed to the TableScreenPainter.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.table;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.viewbuilder.touchview.foundation.view.BoundsChecker;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainer;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainerType;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewType;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewUpdateUIListener;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HorizontalAlignment;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.VerticalAlignment;
import com.callazo.viewbuilder.touchview.foundation.view.control.scrollable.ScrollableScreenSizeChangeListener;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Rows own the cells; this class owns the buttons, the selection state and the flat control list,
 * which must stay in step with the cells.
 */
public class TableScreen implements ControlContainer {

    /**
     * Grid size built by initialize: 6 rows of 3 columns.
     */
    static final int DEFAULT_ROWS = 6;
    static final int DEFAULT_COLUMNS = 3;

    /**
     * Rows in display order; column operations index every row by the same column number and match
     * it to the column button at that index, so rows are expected to hold equal numbers of cells.
     */
    private List<TableRow> tableRows = new ArrayList<>();
    /**
     * One button per row, kept at the same index as its row; insertRow and deleteRow change both
     * lists together.
     */
    private List<TableRowButton> tableRowButtons = new ArrayList<>();
    /**
     * One button per column; renumberColumnButtonsAfter keeps each button's column number equal to
     * its list index.
     */
    private List<TableColumnButton> tableColumnButtons = new ArrayList<>();

    /**
     * Copy of the selection last passed to rememberSelectedControls.
     */
    private List<TouchViewControlAdapter> selectedControls = new ArrayList<>();

    /**
     * Every control placed in a cell, checked by generateUniqueControlId and unwrapped by
     * getControls; recollectControls rebuilds it from the cells.
     */
    private ReorderableList<TouchViewControlAdapter> controls = new ReorderableList<>();

    /**
     * Never reassigned in this class; getOrigin returns it.
     */
    private Point origin = new Point(20, 20);
    private Size size = new Size(10, 10);
    private Color borderColor = new Color(158, 158, 158);
    private Color backgroundColor = TouchViewType.IMPRESS.fetchDefaultBackgroundColor();

    /**
     * Cached preview; fetchImage renders only while it is null, renderScreen always re-renders.
     */
    private Image previewImage = null;
    private TableScreenPainter painter;
    /**
     * Told about every setSize call, including those made during layout passes.
     */
    private ScrollableScreenSizeChangeListener sizeChangeListener = null;
    private String parentControlId;
    private TableRowSelectionListener rowSelectionListener;
    private TouchViewUpdateUIListener updateUIListener;

    /**
     * Width of the button strip: buttons sit this far right of and below the cells, so button hit
     * tests add it to points and makePointRelative subtracts it.
     */
    private final static int PAINT_SCREEN_OFFSET = 20;
    /**
     * Named flag passed to selection setters, so !SELECTED reads as not selected.
     */
    private static final boolean SELECTED = true;

    private Boolean borderEnabled = true;
    /**
     * Column index found by isOverColumnResizeHandle for the next resizeColumn(Point) call; -1
     * means no handle was under the pointer.
     */
    private int columnToResize = -1;

    /**
     * Leaves painter null, so setTableScreenPainter must be called before paint, fetchImage or
     * renderScreen; the rows get no buttons until initializeTableButtons runs.
     */
    @Deprecated
    // This is only needed for deserialization.
    public TableScreen() { }

    public TableScreen(TableScreenPainter painter) {
        this.painter = painter;
    }

    /**
     * Builds a fresh 6 by 3 grid: row buttons are stacked downward from y = 20 by each row's
     * height, column buttons come from the first row's cell widths, and the table size is computed
     * last, once the grid is complete.
     */
    public void initialize(TouchViewUpdateUIListener updateUIListener) {
        this.updateUIListener = updateUIListener;
        int yPosition = PAINT_SCREEN_OFFSET;
        for(int rowIndex = 0; rowIndex < DEFAULT_ROWS; rowIndex++) {
            TableRow row = new TableRow(rowIndex, DEFAULT_COLUMNS);
            TableRowButton rowButton = new TableRowButton(row, yPosition, PAINT_SCREEN_OFFSET, !SELECTED);

            if (rowIndex == 0) {
                createInitialColumnButtons(row);
            }

            tableRows.add(row);
            tableRowButtons.add(rowButton);
            yPosition += row.getHeight();
        }

        recalculateTableSize();
    }

    /**
     * Rebuilds both button lists for rows that already exist, such as those copy leaves without
     * buttons, using the same stacking as initialize; cell contents are untouched.
     */
    public void initializeTableButtons(TouchViewUpdateUIListener updateUIListener) {
        this.updateUIListener = updateUIListener;
        int yPosition = PAINT_SCREEN_OFFSET;
        boolean firstPass = true;
        // Cleared first so that repeated calls do not duplicate buttons.
        tableColumnButtons.clear();
        tableRowButtons.clear();
        for (TableRow row : tableRows) {
            TableRowButton rowButton = new TableRowButton(row, yPosition, PAINT_SCREEN_OFFSET, !SELECTED);
            if (firstPass) {
                createInitialColumnButtons(row);
                firstPass = false;
            }
            tableRowButtons.add(rowButton);
            yPosition += row.getHeight();
        }

        recalculateTableSize();
    }

    /**
     * Re-derives the whole layout in order: sizes are settled first, because locations are summed
     * from them, and controls are realigned inside their cells only once the cells have their
     * final bounds.
     */
    public void reconfigure() {
        refreshCellSizes();
        adjustCellLocations();
        recalculateTableSize();
        getTableRows().forEach(tr -> tr.reAlignControls());
    }

    private void createInitialColumnButtons(TableRow row) {
        // Running offset from the table's left edge; example: widths 160, 160 and 160 put the
        // buttons at x = 20, 180 and 340.
        int xPosition = 0;
        for(int x = 0; x < row.numberOfColumns(); x++) {
            final TableCell cell = row.get(x);
            TableColumnButton columnButton = new TableColumnButton(x, xPosition + PAINT_SCREEN_OFFSET, cell.getWidth(), PAINT_SCREEN_OFFSET, !SELECTED);
            tableColumnButtons.add(columnButton);
            xPosition += cell.getWidth();
        }
    }

    public List<TableRow> getTableRows() {
        return tableRows;
    }

    private void setTableRows(List<TableRow> tableRows) {
        this.tableRows = tableRows;
    }

    /**
     * With a row button selected, the new row goes at that button's index, pushing the selected
     * row down; otherwise it is appended after the last row.
     */
    public void insertRow() {
        if (currentSelected != null && currentSelected.isRowButton()) {
            insertRow(this.tableRowButtons.indexOf(currentSelected));
        } else {
            insertRow(this.tableRowButtons.size());
        }
    }

    private TableRow insertRow(int atPosition) {
        // The last row is the template for the new row's cells whatever the insertion index, so
        // tableRows must not be empty here.
        TableRow prototypeRow = this.tableRows.get(this.tableRows.size() - 1);
        TableRow newRow = new TableRow(atPosition, prototypeRow);
        tableRows.add(atPosition, newRow);
        // Vertical position 0 is temporary; adjustCellLocations below moves the button next to its
        // row.
        TableRowButton newButton = new TableRowButton(newRow, 0, PAINT_SCREEN_OFFSET, !SELECTED);
        tableRowButtons.add(atPosition, newButton);

        adjustCellLocations();
        recalculateTableSize();

        return newRow;
    }

    /**
     * Does nothing unless canDeleteRow holds, that is, a row button is selected and more than one
     * row remains.
     */
    public void deleteRow() {
        if (canDeleteRow()) {
            deleteRow(this.tableRowButtons.indexOf(currentSelected));
            clearCurrentSelectedButton();
        }
    }

    private void deleteRow(int atPosition) {
        TableRow row = this.tableRows.get(atPosition);
        if (row != null) {
            // Controls go out through removeControl, so the flat list and the cell sizes are
            // updated before the row itself disappears.
            for (TableCell cell : row) {
                removeControlFrom(cell);
            }
            tableRows.remove(row);
            tableRowButtons.remove(atPosition);

            adjustCellLocations();
            recalculateTableSize();
        }
    }

    /**
     * A selected column button inserts before that column; otherwise a column is appended, using
     * the first row's column count as the index.
     */
    public void insertColumn() {
        if (currentSelected != null && !currentSelected.isRowButton()) {
            insertColumn(((TableColumnButton)currentSelected).getColumn());
        } else {
            insertColumn(this.tableRows.get(0).numberOfColumns());
        }
    }

    private void insertColumn(int atPosition) {
        for(TableRow tableRow : tableRows) {
            // Matches the row's current height so the new cell does not change it; the width is
            // fixed at 160.
            int height = determineCellHeight(tableRow);
            tableRow.insertCellWithoutRepositioning(atPosition, new Location(), 160, height);
        }

        TableColumnButton newButton = new TableColumnButton(atPosition, 0, 160, PAINT_SCREEN_OFFSET, !SELECTED);
        tableColumnButtons.add(atPosition, newButton);
        // The new button already carries atPosition; this shifts the later buttons' column numbers
        // up by one to match their new indices.
        renumberColumnButtonsAfter(atPosition);

        adjustCellLocations();
        recalculateTableSize();
    }

    public void deleteColumn() {
        if (canDeleteColumn()) {
            deleteColumn(((TableColumnButton) currentSelected).getColumn());
            clearCurrentSelectedButton();
        }
    }

    /**
     * Removes the cell at this index from every row together with its control, drops the matching
     * button, then renumbers the later buttons so each button's column equals its index again.
     */
    private void deleteColumn(int column) {
        for(TableRow tableRow : tableRows) {
            TableCell cell = tableRow.get(column);
            if (cell != null) {
                removeControlFrom(cell);
                tableRow.remove(cell);
            }
        }
        tableColumnButtons.remove(column);
        renumberColumnButtonsAfter(column);

        adjustCellLocations();
        recalculateTableSize();
    }

    private void renumberColumnButtonsAfter(int position) {
        for(int x = position; x < tableColumnButtons.size(); x++) {
            tableColumnButtons.get(x).setColumn(x);
        }
    }

    private void removeControlFrom(TableCell cell) {
        TouchViewControlAdapter control = cell.getAdaptedControl();
        if (control != null) {
            removeControl(control);
        }
    }

    /**
     * After adjustCellSizes every cell in a row shares one height, so the last cell stands for the
     * whole row.
     */
    private int determineCellHeight(TableRow tableRow) {
        return tableRow.get(tableRow.numberOfColumns() - 1).getSize().getHeight();
    }

    /**
     * Tests against the table's own extent starting at 0,0, so the rectangle must be in cell
     * coordinates, not offset by the button strip.
     */
    @Override
    public boolean withinRelativeAuthoringAreaBounds(Rectangle rectangle) {
        Rectangle screenBounds = new Rectangle(new Point(0,0), size.dimension());
        return screenBounds.contains(rectangle);
    }

    /**
     * Follows the flat list's order, which can differ from grid order once the list is reordered.
     */
    @JsonIgnore
    public List<TouchViewControl> getControls() {
        List<TouchViewControl> touchViewControls = new ArrayList<>();
        for(TouchViewControlAdapter control : controls) {
            touchViewControls.add(control.getTouchViewControl());
        }
        return touchViewControls;
    }

    /**
     * Walks the cells row by row, so the result is in grid order and skips empty cells.
     */
    @JsonIgnore
    @Override
    public List<Control> getAdaptedControls() {
        List<Control> controls = new ArrayList<>();

        for (TableRow tableRow : tableRows) {
            for (TableCell tableCell : tableRow) {
                Control control = tableCell.getAdaptedControl();
                if (control != null) {
                    controls.add(control);
                }
            }
        }

        return controls;
    }

    @Override
    public ReorderableList<TouchViewControlAdapter> reorderableControls() {
        return controls;
    }

    /**
     * Rebuilds the flat list in row-major order; setting rows directly, as copyRows does, leaves
     * this list untouched, so it must be called afterwards.
     */
    public void recollectControls() {
        controls.clear();

        for(TableRow row : tableRows) {
            for(TableCell cell : row) {
                if (cell.getAdaptedControl() != null) {
                    controls.add(cell.getAdaptedControl());
                }
            }
        }
    }

    /**
     * Aggregate controls are refused; otherwise the control goes into the cell under the point,
     * replacing any control already there, and false means no cell contains the point.
     */
    @Override
    public Boolean addControl(TouchViewControlAdapter control, Point location) {
        if (control.isAggregateControl()) {
            return false;
        }
        CellInfo cellInfo = findCellAt(location);
        if (cellInfo != null) {
            addControlToCell(control, cellInfo.cell, cellInfo.row, cellInfo.column);
            return true;
        }

        return false;
    }

    /**
     * Same as addControl, but targets the first selected cell in row-major order.
     */
    public boolean addControlToSelectedCell(TouchViewControlAdapter control) {
        if (control.isAggregateControl()) {
            return false;
        }
        CellInfo selectedCell = findFirstSelectedCell();
        if (selectedCell != null) {
            addControlToCell(control, selectedCell.cell, selectedCell.row, selectedCell.column);
            return true;
        }

        return false;
    }

    /**
     * The control is removed only once a target cell is found, so a miss leaves it in place;
     * re-adding renames it to the lowest free number for its prefix, which may differ from its old
     * id.
     */
    public void moveControl(TouchViewControlAdapter controlToMove, Point location) {
        CellInfo cellInfo = findCellAt(location);
        if (cellInfo != null) {
            removeControl(controlToMove);
            addControlToCell(controlToMove, cellInfo.cell, cellInfo.row, cellInfo.column);
        }
    }

    /**
     * Places a control, replacing the cell's previous one, and leaves this cell as the only
     * selected cell.
     */
    private void addControlToCell(TouchViewControlAdapter control, TableCell tableCell, TableRow tableRow, int column) {
        if (tableCell.getAdaptedControl() != null) {
            // The old control leaves the flat list before the id is generated, so its id can be
            // reused by the newcomer.
            controls.remove(tableCell.getAdaptedControl());
            tableCell.removeControl(tableCell.getAdaptedControl());
        }
        // Every placed control is renamed here, whatever id it had before.
        control.setId(generateUniqueControlId(control.getControlIdPrefix()));
        controls.add(control);
        // placeControl reports which dimensions of the cell changed; the row, the column and the
        // cell locations are recomputed only if something did.
        TableCellChangedSize resized = tableCell.placeControl(control);
        if (adjustCellSizes(resized, tableRow, column)) {
            adjustCellLocations();
        }

        deselectAllCells();
        tableCell.setSelected(SELECTED);
    }

    /**
     * Lays cells out edge to edge from 0,0: each row's height is read from its first cell and each
     * cell's x is the running sum of widths. Example: widths 160 and 120 with row heights 30 and
     * 40 put the second row at y = 30, x = 0 and 160, for a size of 280 by 70.
     */
    private void adjustCellLocations() {
        int y = 0;
        int x = 0;
        for (TableRow tableRow : tableRows) {
            x = 0;
            for(int i = 0; i < tableRow.numberOfColumns(); i++) {
                TableCell tableCell = tableRow.get(i);
                tableCell.setLocation(new Location(y, x));

                // Column buttons are repositioned on every row pass; with equal column counts each
                // pass writes the same x plus the offset, and there must be at least as many
                // buttons as the row has cells.
                TableColumnButton button = tableColumnButtons.get(i);
                button.setHorizontalPosition(x + PAINT_SCREEN_OFFSET);

                x += tableCell.getSize().getWidth();
            }

            // adjustRowButtonLocation adds 1 back, so each row button ends up at y plus
            // PAINT_SCREEN_OFFSET.
            adjustRowButtonLocation(tableRow, y + PAINT_SCREEN_OFFSET - 1);

            y += tableRow.get(0).getSize().getHeight();
        }

        // x holds the last row's width here; setSize also notifies the size listener.
        setSize(new Size(x, y));
    }

    /**
     * Pushes every cell through the changedBoth path, so each row takes its tallest preferred
     * height and each column its widest minimum width.
     */
    public void refreshCellSizes() {
        for(TableRow tableRow : getTableRows()) {
            for (int columnIndex = 0; columnIndex < tableRow.numberOfColumns(); columnIndex++) {
                adjustCellSizes(TableCellChangedSize.changedBoth, tableRow, columnIndex);
            }
        }
    }
    /**
     * Returns false only for none, which tells callers to skip relayout. A height change gives
     * every cell in the row the tallest preferred height; a width change gives the column's cell
     * in every row the widest minimum width. Example: minimum widths 80 and 120 in one column set
     * both cells to 120 and the button to 119.
     */
    private boolean adjustCellSizes(TableCellChangedSize resized, TableRow tableRow, int column) {

        if (resized.equals(TableCellChangedSize.none)) {
            return false;
        }

        if (resized.equals(TableCellChangedSize.changedHeight) ||
                resized.equals(TableCellChangedSize.changedBoth)) {
            int largestHeight = findTallestCellHeightIn(tableRow);
            for(TableCell cellToAdjust: tableRow) {
                cellToAdjust.setHeight(largestHeight);
            }
            // Buttons are kept one pixel smaller than the cells they label.
            adjustRowButtonHeight(tableRow, largestHeight);
        }

        if (resized.equals(TableCellChangedSize.changedWidth) ||
                resized.equals(TableCellChangedSize.changedBoth))  {
            int largestWidth = findWidestCellWidthIn(column);
            for(TableRow tableRowToAdjust : tableRows) {
                // Rows with fewer cells than the column index are skipped rather than failing.
                try {
                    TableCell cellToAdjust = tableRowToAdjust.get(column);
                    cellToAdjust.setWidth(largestWidth);
                    tableColumnButtons.get(column).setWidth(largestWidth -1) ;
                } catch (IndexOutOfBoundsException ignored){
                }
            }
        }
        return true;
    }

    /**
     * Like the width branch of adjustCellSizes, but the requested width wins unless some cell's
     * preferred width is larger. Example: asking for 100 when preferred widths are 80 and 120
     * gives 120; asking for 150 gives 150.
     */
    private boolean adjustCellWidths(int column, int width) {
        int largestWidth = findPreferredCellWidthIn(column, width);
        for(TableRow tableRowToAdjust : tableRows) {
            TableCell cellToAdjust = tableRowToAdjust.get(column);
            cellToAdjust.setWidth(largestWidth);
            tableColumnButtons.get(column).setWidth(largestWidth - 1) ;
        }

        return true;
    }

    /**
     * Finds the button by the row it labels rather than by index.
     */
    private void adjustRowButtonHeight(TableRow tableRow, int largestHeight) {
        for(TableRowButton button: tableRowButtons) {
            if (button.getRow().equals(tableRow)) {
                button.setHeight(largestHeight - 1);
            }
        }
    }

    private void adjustRowButtonLocation(TableRow tableRow, int verticalPosition) {
        for (TableRowButton button: tableRowButtons) {
            if (button.getRow().equals(tableRow)) {
                button.setVerticalPosition(verticalPosition + 1);
            }
        }
    }

    /**
     * Finds the maximum cell width within
     * the column.
     */
    private int findWidestCellWidthIn(int column) {
        int width = 0;
        for (TableRow row : tableRows) {
            try {
                TableCell cell = row.get(column);
                width = Math.max(width, cell.getMinimumWidth());
            } catch (IndexOutOfBoundsException ignored) {}

        }

        return width;
    }

    /**
     * Uses preferred heights, whereas the column width search uses minimum widths.
     */
    private int findTallestCellHeightIn(TableRow tableRow) {
        int height = 0;
        for (TableCell cell: tableRow) {
            height = Math.max(height, cell.getPreferredHeight());
        }

        return height;
    }

    /**
     * Tries prefix1, prefix2 and so on until an id is free in the flat list. Example: with btn1
     * and btn2 in use, prefix btn gives btn3; if only btn2 is used, it gives btn1.
     */
    private String generateUniqueControlId(String controlIdPrefix) {
        int uniqueIndex = 1;
        String uniqueControlId = controlIdPrefix + uniqueIndex;
        while (isControlIdUsed(uniqueControlId)) {
            uniqueControlId = controlIdPrefix + (++uniqueIndex);
        }

        return uniqueControlId;
    }

    /**
     * Only the flat list is checked, so it must be in step with the cells for ids to stay unique.
     */
    private boolean isControlIdUsed(String controlId) {
        for (Control control : controls) {
            if (control.getId().equals(controlId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Controls not found in any cell are ignored. After removal both the row and the column are
     * resized with changedBoth, since the emptied cell may have set the row's height or the
     * column's width.
     */
    @Override
    public void removeControl(TouchViewControlAdapter control) {
        CellInfo cellInfo = findCellWith(control);
        if (cellInfo != null) {
            cellInfo.cell.removeControl(control);
            controls.remove(control);
            if (adjustCellSizes(TableCellChangedSize.changedBoth, cellInfo.row, cellInfo.column)) {
                adjustCellLocations();
            }
        }
    }

    @Override
    public void rememberSelectedControls(List<TouchViewControlAdapter> currentSelections) {
        selectedControls.clear();
        selectedControls.addAll(currentSelections);
    }

    @Override
    public List<TouchViewControlAdapter> selectedControls() {
        return selectedControls;
    }

    /**
     * Searches the cells rather than the flat list, returning the first match in row-major order
     * or null.
     */
    @Override
    public TouchViewControlAdapter findControl(String id) {
        for (TableRow row : tableRows) {
            for (TableCell cell : row) {
                TouchViewControlAdapter control = cell.getAdaptedControl();
                if (control != null && id.equals(control.getId())) {
                    return control;
                }
            }
        }
        return null;
    }

    @Override
    public ControlContainerType containerType() {
        return ControlContainerType.table;
    }

    @Override
    public Boolean isType(ControlContainerType type) {
        return ControlContainerType.table.equals(type);
    }

    /**
     * Always re-renders, replacing the cached image that fetchImage returns.
     */
    @Override
    public void renderScreen() {
        renderPreview();
    }

    @Override
    public void renderControls(TouchViewAdapter view) {
        for(Control control : getAdaptedControls()) {
            control.renderPreview(view);
        }
    }

    @Override
    public Size getSize() {
        return size;
    }

    public void setSize(Size size) {
        this.size = size;
        if (sizeChangeListener != null) {
            sizeChangeListener.sizeChanged();
        }
    }

    /**
     * Adds the button strip to both dimensions of the table size.
     */
    @JsonIgnore
    @Override
    public Dimension getWorkspaceSize() {
        Dimension workspaceSize = new Dimension(size.dimension());
        workspaceSize.width += PAINT_SCREEN_OFFSET;
        workspaceSize.height += PAINT_SCREEN_OFFSET;
        return workspaceSize;
    }

    @Override
    public boolean supportsSnapToDropLocation() {
        return false;
    }

    /**
     * Height sums the first cell of each row; width sums the first row's cells; with no rows the
     * size is 0 by 0. Example: rows 30 and 40 high and a first row of 160 and 160 give 320 by 70.
     */
    private void recalculateTableSize() {
        int width = 0;
        int height = 0;

        if (!tableRows.isEmpty()) {
            for(TableRow tableRow : tableRows) {
                height += tableRow.get(0).getSize().getHeight();
            }

            for(TableCell tableCell : tableRows.get(0)) {
                width += tableCell.getSize().getWidth();
            }
        }

        setSize(new Size(width,height));
    }

    public void placeSizeChangeListener(ScrollableScreenSizeChangeListener sizeChangeListener) {
        this.sizeChangeListener = sizeChangeListener;
    }

    @JsonIgnore
    @Override
    public Point getOrigin() {
        return origin;
    }

    public int getBorderColor() {
        return borderColor.getRGB();
    }

    /**
     * Built without alpha, so any alpha bits in rgb are dropped and the border is opaque.
     */
    public void setBorderColor(int rgb) {
        borderColor = new Color(rgb);
    }

    @JsonIgnore
    public Color getBackgroundAsColor() {
        return backgroundColor;
    }

    @JsonIgnore
    public void setBackgroundAsColor(Color color) {
        backgroundColor = color;
    }

    public int getBackgroundColor() {
        return backgroundColor.getRGB();
    }

    public void setBackgroundColor(int rgb) {
        // Unlike the border setter, this keeps the alpha channel of rgb.
        backgroundColor = new Color(rgb, true);
    }

    public void setBorderEnabled(Boolean borderEnabled) {
        this.borderEnabled = borderEnabled;
    }

    public Boolean getBorderEnabled() {
        return borderEnabled;
    }

    /**
     * Renders once and caches; later calls return the same image until renderScreen runs.
     */
    public Image fetchImage() {
        if (previewImage == null) {
            renderPreview();
        }
        return previewImage;
    }

    private void renderPreview() {
        previewImage = painter.renderPreview(this);
    }

    @Override
    public void paint(TouchViewControlAdapter parent, Graphics2D graphics, TouchViewAdapter touchViewAdapter, Point authoringAreaOrigin, BoundsChecker boundsChecker, boolean showErrors) {
        painter.paint(this, parent, graphics, touchViewAdapter, authoringAreaOrigin, boundsChecker, showErrors);
    }

    @Override
    public void paintControls(List<TouchViewControlAdapter> controls, Point authoringAreaOrigin, BoundsChecker boundsChecker, Graphics2D graphics, TouchViewAdapter touchViewAdapter, boolean showErrors) {
        painter.paintControls(controls, authoringAreaOrigin, boundsChecker, graphics, touchViewAdapter, showErrors);
    }

    /**
     * Sets the alignment on every selected cell, empty or not, and returns the controls held in
     * those cells so the caller can refresh them.
     */
    public List<Control> alignControls(HorizontalAlignment horizontalAlignment) {
        List<Control> controlsMoved = new ArrayList<>();

        for(CellInfo cellInfo : findSelectedCells()) {
            TableCell cell = cellInfo.cell;

            cell.setHorizontalAlignment(horizontalAlignment);
            if (cell.getAdaptedControl() != null) {
                controlsMoved.add(cell.getAdaptedControl());
            }
        }
        return controlsMoved;
    }

    public List<Control> alignControls(VerticalAlignment verticalAlignment) {
        List<Control> controlsMoved = new ArrayList<>();

        for(CellInfo cellInfo : findSelectedCells()) {
            TableCell cell = cellInfo.cell;

            cell.setVerticalAlignment(verticalAlignment);
            if (cell.getAdaptedControl() != null) {
                controlsMoved.add(cell.getAdaptedControl());
            }
        }

        return controlsMoved;
    }

    /**
     * Turns a point in painted coordinates into cell coordinates. Example: 25,45 becomes 5,25.
     */
    @Override
    public Point makePointRelative(Point point) {
        return new Point(point.x - PAINT_SCREEN_OFFSET, point.y - PAINT_SCREEN_OFFSET);
    }

    /**
     * Asks the cell which of its dimensions changed after the control's bounds changed, and lays
     * cells out again only if one did.
     */
    @Override
    public void controlBoundaryChanged(TouchViewControlAdapter control) {
        CellInfo cellInfo = findCellWith(control);

        if (cellInfo != null) {
            TableCellChangedSize sizeChange = cellInfo.cell.refresh();
            if (adjustCellSizes(sizeChange, cellInfo.row, cellInfo.column)) {
                adjustCellLocations();
            }
        }
    }

    /**
     * Each finder scans rows top to bottom and columns left to right, so a single-result finder
     * returns the top-left-most match.
     */
    private CellInfo findFirstSelectedCell() {
        for(TableRow row : tableRows) {
            for(int column = 0; column < row.numberOfColumns(); column++) {
                TableCell cell = row.get(column);
                if (cell.isSelected()) {
                    return new CellInfo(cell, row, column);
                }
            }
        }
        return null;
    }

    private List<CellInfo> findSelectedCells() {
        List<CellInfo> selectedCells = new ArrayList<>();

        for(TableRow row : tableRows) {
            for(int column = 0; column < row.numberOfColumns(); column++) {
                TableCell cell = row.get(column);
                if (cell.isSelected()) {
                    selectedCells.add(new CellInfo(cell, row, column));
                }
            }
        }
        return selectedCells;
    }

    private CellInfo findCellAt(Point point) {
        for(TableRow row : tableRows) {
            for(int column = 0; column < row.numberOfColumns(); column++) {
                TableCell cell = row.get(column);
                if (cell.pointInCell(point)) {
                    return new CellInfo(cell, row, column);
                }
            }
        }
        return null;
    }

    private CellInfo findCellWith(TouchViewControlAdapter control) {
        for(TableRow row : tableRows) {
            for(int column = 0; column < row.numberOfColumns(); column++) {
                TableCell cell = row.get(column);
                if (control.equals(cell.getAdaptedControl())) {
                    return new CellInfo(cell, row, column);
                }
            }
        }
        return null;
    }

    /**
     * Without multi-selection every cell and button is deselected first, even when the click hits
     * no cell; with it the clicked cell is added and never toggled off.
     */
    public void handleLeftClickInCells(Point point, boolean multiSelectionEnabled) {
        CellInfo cellInfo = findCellAt(point);

        if (!multiSelectionEnabled) {
            deselectAllCells();
        }

        if (cellInfo != null) {
            cellInfo.cell.setSelected(true);
        }
    }

    public boolean hasClickedTableButton(Point point) {
        return hasClickedTableRowButton(point) || hasClickedTableColumnButton(point);
    }

    /**
     * The point is shifted by the strip offset to match button coordinates; every button is
     * tested, with no early exit.
     */
    private boolean hasClickedTableRowButton(Point point) {
        boolean foundButton = false;
        Point relativePoint = new Point(point.x + PAINT_SCREEN_OFFSET, point.y + PAINT_SCREEN_OFFSET);
        for (TableRowButton button: tableRowButtons) {
            if(button.getRectangle().contains(relativePoint)) {
                foundButton = true;
            }
        }
        return foundButton;
    }

    /**
     * Tests each column button's click rectangle, whereas handleClickedTableButton tests its plain
     * rectangle.
     */
    private boolean hasClickedTableColumnButton(Point point) {
        boolean foundButton = false;
        Point relativePoint = new Point(point.x + PAINT_SCREEN_OFFSET, point.y + PAINT_SCREEN_OFFSET);
        for (TableColumnButton button : tableColumnButtons) {
            if(button.getClickRectangle().contains(relativePoint)) {
                foundButton = true;
            }
        }

        return foundButton;
    }

    /**
     * Row buttons are tested first and the first hit wins; a row hit selects the row and tells the
     * row selection listener, while a column hit selects the column without telling it.
     */
    public void handleClickedTableButton(Point point) {
        Point relativePoint = new Point(point.x + PAINT_SCREEN_OFFSET, point.y + PAINT_SCREEN_OFFSET);
        for (TableRowButton button: tableRowButtons) {
            if(button.getRectangle().contains(relativePoint)) {
                selectRowFor(button);
                informSelectionListenerRowSelected(button.getRow());
                return;
            }
        }
        for (TableColumnButton button: tableColumnButtons) {
            if(button.getRectangle().contains(relativePoint)) {
                selectColumnFor(button);
                return;
            }
        }
    }

    /**
     * The handle is a 3 pixel strip just right of each button. Example: a button at x = 20 and 159
     * wide has its handle at x = 179 to 181. The matching index is remembered for
     * resizeColumn(Point), or reset to -1.
     */
    public boolean isOverColumnResizeHandle(Point point) {
        Point relativePoint = new Point(point.x + PAINT_SCREEN_OFFSET, point.y + PAINT_SCREEN_OFFSET);

        for (int i = 0; i < tableColumnButtons.size(); i++) {
            TableColumnButton button = tableColumnButtons.get(i);
            Rectangle buttonRectangle = button.getRectangle();
            Rectangle resizeHandle = new Rectangle(buttonRectangle.x + buttonRectangle.width, buttonRectangle.y, 3, buttonRectangle.height);
            if (resizeHandle.contains(relativePoint)) {
                columnToResize = i;
                return true;
            }
        }

        columnToResize = -1;
        return false;
    }

    /**
     * Does nothing unless the last isOverColumnResizeHandle call found a handle; the width becomes
     * point.x minus the column's left edge in the first row. Example: left 160, width 160 and
     * point.x 350 give an adjustment of 30 and a width of 190.
     */
    public void resizeColumn(Point point) {
        if (columnToResize == -1) {
            return;
        }

        TableRow tableRow = this.tableRows.get(0);
        TableCell tableCell = tableRow.get(columnToResize);
        int widthAdjustment = point.x - (tableCell.getLocation().getLeft() + tableCell.getWidth());
        int suggestedWidth = tableCell.getWidth() + widthAdjustment;

        resizeColumn(columnToResize, suggestedWidth);
    }

    /**
     * Applies widths to columns 0, 1, 2 and so on; resizeColumn ignores entries beyond the column
     * count.
     */
    public void resizeColumns(int[] columnWidths) {
        for (int columnIndex = 0; columnIndex < columnWidths.length; columnIndex++) {
            resizeColumn(columnIndex, columnWidths[columnIndex]);
        }
    }

    /**
     * Ignored when there are no rows or the column is out of range; otherwise every cell in the
     * column gets the larger of the request and the widest preferred width, and the cells are laid
     * out again.
     */
    public void resizeColumn(int column, int width) {
        if (tableRows.size() > 0) {
            TableRow tableRow = tableRows.get(0);
            if (column < tableRow.numberOfColumns()) {
                TableCell tableCell = tableRow.get(column);
                tableCell.setWidth(width);

                if (adjustCellWidths(column, width)) {
                    adjustCellLocations();
                }
            }
        }
    }

    private int findPreferredCellWidthIn(int column, int suggestedWidth) {
        int width = suggestedWidth;
        for (TableRow row : tableRows) {
            TableCell cell = row.get(column);
            width = Math.max(width, cell.getPreferredWidth());
        }

        return width;
    }

    /**
     * Ties a cell to its row and column index, so callers can resize that row and column after
     * changing the cell.
     */
    private final class CellInfo {
        TableCell cell;
        TableRow row;
        int column;

        CellInfo(TableCell cell, TableRow row, int column) {
            this.cell = cell;
            this.row = row;
            this.column = column;
        }
    }

    /**
     * Clears every selection, then selects the button and its column's cells and records it as the
     * current button, which notifies the UI listener.
     */
    private TableButton selectColumnFor(TableColumnButton button) {
        this.deselectAllCells();
        button.setSelected(SELECTED);
        selectCellsInColumn(button);

        this.updateCurrentSelectedButton(button);

        return button;
    }

    private TableButton selectRowFor(TableRowButton button) {
        this.deselectAllCells();
        button.setSelected(SELECTED);
        // isSelected is true at this point, so all of the row's cells become selected.
        button.getRow().selectCells(button.isSelected());

        this.updateCurrentSelectedButton(button);

        return button;
    }

    private void selectCellsInColumn(TableColumnButton button) {
        for(TableRow row : tableRows) {
            row.get(button.getColumn()).setSelected(button.isSelected());
        }
    }

    /**
     * Also tells the row listener that no row is selected and clears the current button, so insert
     * falls back to appending and both delete checks fail.
     */
    public void deselectAllCells() {
        for(TableRow row : tableRows) {
            row.selectCells(false);
        }

        for(TableColumnButton columnButton : tableColumnButtons) {
            columnButton.setSelected(false);
        }

        for(TableRowButton rowButton: tableRowButtons) {
            rowButton.setSelected(false);
        }

        informSelectionListenerNoRowSelected();
        clearCurrentSelectedButton();
    }

    @Override
    public String getParentControlId() {
        return parentControlId;
    }

    public void setParentControlId(String parentControlId) {
        this.parentControlId = parentControlId;
    }

    @JsonIgnore
    public void setTableRowSelectionListener(TableRowSelectionListener listener) {
        rowSelectionListener = listener;
    }

    private void informSelectionListenerNoRowSelected() {
        if (rowSelectionListener != null) {
            rowSelectionListener.noRowSelected();
        }
    }

    private void informSelectionListenerRowSelected(TableRow row) {
        if (rowSelectionListener != null) {
            rowSelectionListener.selectedRow(row);
        }
    }

    /**
     * Read-only view of the rows, each of which is a ConditionalUser.
     */
    @JsonIgnore
    public Collection<? extends ConditionalUser> getConditionalUsers() {
        return Collections.unmodifiableList(tableRows);
    }

    /**
     * Finds the cell holding the control, counting columns by hand while iterating, and lets the
     * cell report how its size changes while the control resizes; stops at the first match.
     */
    public void updateTextFieldCellSize(TouchViewControlAdapter control) {
        if (control == null) {
            return;
        }

        for (TableRow row : tableRows) {
            int column = 0;
            for (TableCell cell : row) {
                if (control.equals(cell.getAdaptedControl())) {
                    TableCellChangedSize resized = cell.controlResizing();
                    if (adjustCellSizes(resized, row, column)) {
                        adjustCellLocations();
                    }

                    return;
                }
                column++;
            }
        }
    }

    /**
     * Copies colours, border flag, size and rows with a new painter. The copy has no buttons until
     * initializeTableButtons runs and an empty control list until recollectControls runs;
     * selection, listeners and parent control id are not carried over.
     */
    public TableScreen copy() {
        TableScreen copy = new TableScreen(new TableScreenPainter());
        copy.setBackgroundAsColor(backgroundColor);
        copy.setBorderColor(borderColor.getRGB());
        copy.setBorderEnabled(borderEnabled);
        copy.setSize(new Size(this.size.getWidth(), this.size.getHeight()));

        copyRows(copy);

        return copy;
    }

    private void copyRows(TableScreen copy) {
        List<TableRow> copyOfRows = new ArrayList<>();

        for (TableRow tableRow : tableRows) {
            copyOfRows.add(tableRow.copy());
        }

        copy.setTableRows(copyOfRows);
    }

    /**
     * Needs a selected column button and leaves at least one column.
     */
    public boolean canDeleteColumn() {
        return currentSelected != null && !currentSelected.isRowButton() && this.tableRows.get(0).numberOfColumns() > 1;
    }

    /**
     * Needs a selected row button and leaves at least one row.
     */
    public boolean canDeleteRow() {
        return currentSelected != null && currentSelected.isRowButton() && this.tableRows.size() > 1;
    }

    /**
     * Every change to the current button notifies the UI listener if one is set.
     */
    private void updateCurrentSelectedButton(TableButton button) {
        currentSelected = button;
        notifyUpdateUIListener();
    }

    private void clearCurrentSelectedButton() {
        currentSelected = null;
        notifyUpdateUIListener();
    }

    private void notifyUpdateUIListener() {
        if (updateUIListener != null) {
            updateUIListener.updateUI();
        }
    }

    @JsonIgnore
    List<TableRowButton> getTableRowButtons() {
        return tableRowButtons;
    }

    @JsonIgnore
    List<TableColumnButton> getTableColumnButtons() {
        return tableColumnButtons;
    }

    int paintScreenOffset() {
        return PAINT_SCREEN_OFFSET;
    }

    public void setTableScreenPainter(TableScreenPainter painter) {
        this.painter = painter;
    }

    /**
     * The row or column button last selected by a click, or null; insertRow, insertColumn and the
     * delete checks read it.
     */
    private TableButton currentSelected = null;

}
