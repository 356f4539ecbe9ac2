/*
 * Keeps a table of FlowControl cells as a row-by-column matrix in which a cell spanning several
 * columns sits in its first slot and the slots it covers hold null, alongside per-row and
 * per-column records of required sizes and pixel positions. calculateSize sizes everything in a
 * fixed order: it measures single-column cells, then spanning cells, pushes the row and column
 * requirements back into every cell as minimum sizes, lays out cumulative positions, and sizes the
 * table boundary from them. Structural edits such as inserting, deleting, merging and splitting
 * build a new matrix and pass it to setNewCells, which removes fully covered columns, prints
 * integrity warnings and recalculates. Painting walks the matrix with a translated Graphics2D and
 * undoes every translation. Lookups convert between the parent's coordinates and table-relative
 * coordinates offset by the border width and any rounded-border spacing.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.table;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.entities.Group;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.DropLocation;
import com.callazo.green.builder.foundation.entities.controls.graphic.BorderStyle;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControlAttributes;
import com.callazo.green.builder.foundation.entities.traits.EntityTraitDirector;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.Traitable;
import com.callazo.green.builder.foundation.entities.traits.conditional.Conditional;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.table.CellPosition;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Class to handle all the details of dealing table cells/contents.
 */
public class TableDeal {

    /**
     * Indexed [row][column]; a null slot is covered by a spanning cell somewhere to its left in
     * the same row. getRowCount, getColumnCount and most methods read it, so setTableSize or
     * createTable must run before them.
     */
    private FlowControl[][] cellMatrix;
    /**
     * One record per matrix column, in the same order as cellMatrix[0]. After a sizing pass each
     * record holds the column's required width and its 1-based, inclusive start and end pixel
     * positions.
     */
    private Column[] allColumns;
    /**
     * Starts as an empty array rather than null, so rowIterator and paintConditionTraitIcon simply
     * do nothing before a table size is set.
     */
    private Row[] allRows = new Row[0];

    private static final Color DEFAULT_OUTLINE_COLOR = new Color(70,70,70);
    private static final Color COLUMN_SPACER_FILL_COLOR = new Color(60,60,60);
    /**
     * Fully transparent. getTableBackgroundColor returns it while no table background color is in
     * use.
     */
    private static final Color DEFAULT_BACKGROUND_COLOR = new Color(0, 0, 0, 0);
    private static final Color DEFAULT_FILL_COLOR = new Color(40,40,40);
    /**
     * Marker colour painted into the border image wherever no background colour is set;
     * transformToTransparency then turns every pixel with these RGB values into a fully
     * transparent pixel.
     */
    private static final Color DEFAULT_TRANSPARENT_COLOR = new Color(1,1,1);
    private int DEFAULT_COLUMN_SPAN = 1;
    /**
     * Floors for bordered cells; getMinimumWidth and getMinimumHeight add twice the cell's border
     * thickness on top of them.
     */
    public static final int CELL_MINIMUM_WIDTH = 10;
    public static final int CELL_MINIMUM_HEIGHT = 16;
    public static final int BORDERLESS_CELL_MINIMUM_WIDTH = 10;
    public static final int BORDERLESS_CELL_MINIMUM_HEIGHT = 17;
    /**
     * Used as both the starting size and the starting minimum size of every cell made by
     * newFlowCell.
     */
    public static final Dimension BORDERLESS_CELL_MINIMUM_DIMENSION = new Dimension(BORDERLESS_CELL_MINIMUM_WIDTH, BORDERLESS_CELL_MINIMUM_HEIGHT);
    public static final int DEFAULT_CONFIGURATION = 2;
    /**
     * Extra inset on every side inside a rounded border. calculateSize, paint and the coordinate
     * conversions all add it when isRoundedBorder is true.
     */
    public static final int ROUNDED_BORDER_SPACING = 8;
    /**
     * Indexed by border width and passed as both arc width and arc height of the outer rounded
     * rectangle. Only indices 1 to length-1 are read; any other width falls back to a radius of 0.
     * For example, a width of 7 gives 36.
     */
    private static int[] borderRadiusArray = new int[]{0, 25, 25, 25, 25, 26, 28, 36, 40, 48, 50, 52, 54, 56, 58, 63, 65, 69, 70, 72, 70};
    /**
     * Starts at -1, and nothing in this class assigns it; getSetConfiguration just reports it.
     */
    int setConfiguration = -1;

    public int getSetConfiguration() {
    	return setConfiguration;
    }

    /**
     * Copies the row references into a new Vector, so removing through the iterator changes that
     * copy and not allRows.
     */
    public Iterator<Row> rowIterator() {
    	Vector<Row> vectorOfRows = new Vector<Row>();
    		
    	Collections.addAll(vectorOfRows, allRows);
    	
    	return vectorOfRows.iterator();
    }

    /**
     * Boundary of the table in relative coordinates, inclusive of the table's border.
     */
    private Rectangle boundary = new Rectangle();
    /**
     * The constructor replaces this with CENTER. The values are the LEFT, CENTER and RIGHT int
     * constants declared below.
     */
    private int horizontalAlignment = LEFT;
    /**
     * Stays fixed while the table's width changes, so updateBoundaryLocationBasedOnAligment can
     * recompute boundary.x and keep the left edge, centre or right edge in place.
     */
    private int originX = 0; // x anchor of the table for its horizontal alignment

    /**
     * Border thickness in pixels on each side. paint and paintTableBorder draw it only when
     * useBorder is true and it is above zero.
     */
    private int borderWidth = 0;
    private Color borderColor = Color.BLACK;
    private boolean useBorder = false;
    /**
     * getColumnSpacerWidth turns this into 6 or 0 pixels. Layout, painting and hit testing all go
     * through that method, so toggling it changes every width.
     */
    private boolean useColumnSpacers = true;
    /**
     * Owner of every cell: newFlowCell parents cells to it and copies its traits, and
     * calculateSize notifies it after each size change.
     */
    private TableControl tableContainer;
    public static final int LEFT = 1;
    public static final int CENTER = 0;
    public static final int RIGHT = 2;
    private static final Stroke outlineStroke = new BasicStroke(1.0f);
    private static final int COLUMN_SPACER_WIDTH = 6;
    private BorderStyle borderStyle = BorderStyle.SQUARED;

    /**
     * Rounded spacing counts only when a border is enabled and its style is ROUNDED. A ROUNDED
     * style with useBorder off adds no inset.
     */
    public boolean isRoundedBorder() {
        return useBorder && (borderStyle == BorderStyle.ROUNDED);
    }

    private boolean useTableBackgroundColor = false;

    public boolean useTableBackgroundColor() {
        return useTableBackgroundColor;
    }

    public void setUseTableBackgroundColor(boolean useTableBackgroundColor) {
        this.useTableBackgroundColor = useTableBackgroundColor;
    }

    private Color tableBackgroundColor = DEFAULT_BACKGROUND_COLOR;

    /**
     * A null colour is ignored. Otherwise the RGBA values are copied into a new Color and the
     * alpha is also recorded separately. This does not turn on useTableBackgroundColor.
     */
    public void setTableBackgroundColor(Color tableBackgroundColor) {
        if(tableBackgroundColor==null) return;
        Color backgroundColorWithAlpha = new Color(tableBackgroundColor.getRed(), tableBackgroundColor.getGreen(),
                tableBackgroundColor.getBlue(), tableBackgroundColor.getAlpha());
        this.setTableBackgroundAlpha(tableBackgroundColor.getAlpha());
        this.tableBackgroundColor = backgroundColorWithAlpha;
    }

    public Color getTableBackgroundColor() {
        if (useTableBackgroundColor) {
            return tableBackgroundColor;
        } else {
            return DEFAULT_BACKGROUND_COLOR;
        }
    }

    /**
     * Reports fully opaque (255) whenever the table background colour is switched off, whatever
     * alpha was stored.
     */
    public int getTableBackgroundAlpha() {
        if (useTableBackgroundColor) {
            return tableBackgroundAlpha;
        } else {
            return 255;
        }
    }

    private int tableBackgroundAlpha = 255;
    
    public void setTableBackgroundAlpha(int tableBackgroundAlpha) {
        this.tableBackgroundAlpha = tableBackgroundAlpha;
    }

    public boolean getUseBorder() {
        return useBorder;
    }

    public void setUseBorder(boolean useBorder) {
        this.useBorder = useBorder;
    }

    /**
     * Builds a new attributes object describing the whole table. An alignment value other than the
     * three constants leaves the attribute's default. A disabled border or background is reported
     * with DEFAULT_FILL_COLOR rather than its stored colour, with the matching use flag set false.
     */
    public FlowControlAttributes getTableAttributes() {
        FlowControlAttributes tableAttributes = new FlowControlAttributes();
        if (horizontalAlignment == LEFT) {
            tableAttributes.setHorizontalAlignment(FlowControlAttributes.HorizontalAlignment.Left);
        } else if (horizontalAlignment == RIGHT) {
            tableAttributes.setHorizontalAlignment(FlowControlAttributes.HorizontalAlignment.Right);
        } else if (horizontalAlignment == CENTER) {
            tableAttributes.setHorizontalAlignment(FlowControlAttributes.HorizontalAlignment.Center);
        }

        Color tableBorderColorSelector = useBorder ? borderColor: DEFAULT_FILL_COLOR;
        Color tableBackgroundColorSelector = useTableBackgroundColor? tableBackgroundColor: DEFAULT_FILL_COLOR;

        tableAttributes.setBorderThickness(borderWidth);
        tableAttributes.setBorderColor(tableBorderColorSelector);
        tableAttributes.setUseBorder(useBorder);

        tableAttributes.setBackgroundColor(tableBackgroundColorSelector);
        tableAttributes.setUseBackgroundColor(useTableBackgroundColor);

        tableAttributes.setBorderStyle(borderStyle);
        return tableAttributes;
    }

    /**
     * Shared by columns and, through Row, by rows. startingPosition and endingPosition are 1-based
     * inclusive pixel positions relative to the table's content area, filled by
     * calculateColumnAndRowSizes.
     */
    private class Column {
        int startingPosition;
        int endingPosition;

        public Column(){}
        public Column(Column sourceColumn){
            startingPosition = sourceColumn.startingPosition;
            endingPosition = sourceColumn.endingPosition;
        }
        public Column(int startingPosition, int endingPosition) {
            this.startingPosition = startingPosition;
            this.endingPosition = endingPosition;
        }

        public void set(int startingPosition, int endingPosition) {
            this.startingPosition = startingPosition;
            this.endingPosition = endingPosition;
        }

        /**
         * A value of -1 means no user minimum. Any value not above the built-in floor is ignored
         * by getMinimumWidth.
         */
        int userMinimumWidth = -1;
        /** The preferred minimum column width for display. */
        int requiredMinimumWidth = -1;

        /**
         * Returns the required minimum width of all cells in this column.
         */
        public int getRequiredWidth() {
            return requiredMinimumWidth;
        }

        /**
         * Returns the minimum width of the given cell in this column.
         * @return The minimum width to use for this cell's component.
         */
        public int getMinimumWidth(FlowControl cell) {
            // Takes the larger of the user minimum and the floor for the cell's border case, then
            // adds the border on both sides. For example, thickness 2 with no user minimum gives
            // 10 + 4 = 14; a borderless cell with a user minimum of 30 gives 30.
            int minimumWidth;
            int borderThickness = cell.getAttributes().getBorderThickness();
            if (borderThickness == 0) {
                minimumWidth = userMinimumWidth > BORDERLESS_CELL_MINIMUM_WIDTH ? userMinimumWidth : BORDERLESS_CELL_MINIMUM_WIDTH;
            } else {
                minimumWidth = userMinimumWidth > CELL_MINIMUM_WIDTH ? userMinimumWidth : CELL_MINIMUM_WIDTH;
            }
            return minimumWidth + (2 * borderThickness);
        }
    }

    /**
     * Resets every column to -1 so that the next pass's "greater than" comparisons rebuild the
     * required widths from scratch.
     */
    public static void resetPreferredMinimumWidth(Column[] columns) {
        for (Column column : columns)
            resetPreferredMinimumWidth(column);
    }

    public static void resetPreferredMinimumWidth(Column column) {
        column.requiredMinimumWidth = -1;
    }

    /**
     * Reuses Column's start and end fields as a vertical pixel range, and adds trait storage so
     * single rows can carry traits; paintConditionTraitIcon checks rows for Conditional. As a
     * non-static inner class it needs a TableDeal instance.
     */
    public class Row extends Column implements Traitable {
        public Row() {
            super();
        }

        protected EntityTraitDirector entityTraitDirector = new EntityTraitDirector();

        @Override
        public Trait getTrait(Class traitClass) {
            return entityTraitDirector.getTrait(traitClass);
        }

        @Override
        public Trait[] getAssignedTraits() {
            return entityTraitDirector.getTraits();
        }

        @Override
        public Trait setTrait(Class traitClass, Trait trait, View view) {
            return entityTraitDirector.addTrait(traitClass, trait, view);
        }

        @Override
        public Trait setTraitWithoutRenderingPreview(Class traitClass, Trait trait, View view) {
            // There's no previews for a row, so render calls aren't used anyway.
            return setTrait(traitClass, trait, view);
        }

        @Override
        public Trait removeTrait(Class traitClass) {
            return entityTraitDirector.removeTrait(traitClass);
        }

        @Override
        public void setAssignedTraits(Trait[] traits) {
            entityTraitDirector.setTraits(traits);
        }

        private final Traits allowableTraits = new Traits(
            1
        );

        @Override
        public Traits getTraits() {
            return allowableTraits;
        }

        /**
         * A value of -1 means no user minimum; getMinimumHeight applies it the same way widths are
         * applied.
         */
        int userMinimumHeight = -1;
        /** The preferred minimum row height for display. */
        int requiredMinimumHeight = -1;

        /**
         * Returns the required minimum height of all cells in this row.
         */
        public int getRequiredHeight() {
            return requiredMinimumHeight;
        }

        /**
         * Returns the minimum height of the given cell in this row.
         * @return The minimum height to use for this cell's component.
         */
        public int getMinimumHeight(FlowControl cell) {
            // The local variable holds a height despite its name. For example, a borderless cell
            // with no user minimum gives 17, and thickness 1 with a user minimum of 20 gives 20 +
            // 2 = 22.
            int minimumWidth;
            int borderThickness = cell.getAttributes().getBorderThickness();
            if (borderThickness == 0) {
                minimumWidth = userMinimumHeight > BORDERLESS_CELL_MINIMUM_HEIGHT ? userMinimumHeight : BORDERLESS_CELL_MINIMUM_HEIGHT;
            } else {
                minimumWidth = userMinimumHeight > CELL_MINIMUM_HEIGHT ? userMinimumHeight : CELL_MINIMUM_HEIGHT;
            }
            return minimumWidth + (2 * borderThickness);
        }
    }

    /**
     * Callback type accepted by mergeCells, with one method that receives a control moved out of
     * the table.
     */
    public interface MergeCellsInteraction {
        void entityMovedOutsideOfTable(Control control);
    }

    /**
     * Resets every row to -1 so the next sizing pass rebuilds required heights from the current
     * cells.
     */
    public static void resetPreferredMinimumHeight(Row[] rows) {
        for (int i = 0; i < rows.length; i++)
            resetPreferredMinimumHeight(rows[i]);
    }

    public static void resetPreferredMinimumHeight(Row row) {
        row.requiredMinimumHeight = -1;
    }

    /**
     * Creates no matrix; setTableSize or createTable must follow before any sizing, painting or
     * lookup.
     */
    public TableDeal(TableControl tableControl) {
        tableContainer = tableControl;
        this.horizontalAlignment = CENTER;
    }

    /**
     * Creates an all-null matrix and fresh row and column records; cells are then placed with
     * addCell. rows must be at least 1, because initializeRowAndColumnArrays reads cellMatrix[0].
     */
    public void setTableSize(int rows, int columns) {
        cellMatrix = new FlowControl[rows][columns];
        initializeRowAndColumnArrays();
    }

    public int getRowCount() {
        return cellMatrix.length;
    }

    public int getColumnCount() {
        // All rows have the same length, so the first row gives the column count.
        return cellMatrix[0].length;
    }

    /**
     * Creates the cells of the table for the given table control.
     * @param rows Number of rows for the new table.
     * @param columns Number of columns in the table.
     * @param table The table element.
     */
    void createTable(int rows, int columns, TableControl table) {
        tableContainer = table;
        cellMatrix = new FlowControl[rows][columns];
        // Every slot gets its own single-column cell, so a new table has no null slots.
        for (int i=0; i < rows; i++) {
            for (int j=0; j < columns; j++) {
                FlowControl flowCell = newFlowCell();
                cellMatrix[i][j] = flowCell;
            }
        }

        // The row and column records must exist before calculateSize, which indexes them by matrix
        // position.
        initializeRowAndColumnArrays();
        calculateSize();
    }

    /**
     * Creates an array of columns and rows that match the size of the table.
     */
    private void initializeRowAndColumnArrays () {

        // Fresh records carry no user minimums and no row traits. The structural edits below keep
        // existing records by passing rearranged arrays to setNewCells instead of calling this.
        int numberOfRows = cellMatrix.length;
        int numberOfColumns = cellMatrix[0].length;
        allColumns = new Column[numberOfColumns];
        allRows = new Row[numberOfRows];

        for (int i = 0; i < allColumns.length; i++)
            allColumns[i] = new Column();
        for (int i = 0; i < allRows.length; i++)
            allRows[i] = new Row();
    }

    /**
     * Adds a new cell to the table
     * @param row The cell's row in the table.
     * @param column The cell's column in the table.
     * @param columnSpan The number of columns the cell occupies.
     * @param horizontalAlignment Horizontal alignment for any content in the cell.
     * @param verticalAlignment Vertical alignment for any content in the cell.
     * @return The new table cell object.
     */
    FlowControl addCell(int row, int column, int columnSpan, FlowControlAttributes.HorizontalAlignment horizontalAlignment, FlowControlAttributes.VerticalAlignment verticalAlignment) {
        // Places the cell, then nulls the next columnSpan-1 slots so the spanning rule holds. For
        // example, column 1 with span 3 clears slots 2 and 3. column plus columnSpan must not
        // exceed the column count, or the clearing loop indexes past the row.
        FlowControl flowCell = newFlowCell();
        flowCell.setColumnSpan(columnSpan);
        FlowControlAttributes attributes = flowCell.getAttributes();
        attributes.setHorizontalAlignment(horizontalAlignment);
        attributes.setVerticalAlignment(verticalAlignment);
        flowCell.setAttributes(attributes);
        cellMatrix[row][column] = flowCell;
        int lastSpannedColumn = column + columnSpan;
        for (int i = column + 1; i < lastSpannedColumn; i++)
            cellMatrix[row][i] = null;
        return flowCell;
    }

    /**
     * Same as the full overload with Left/Top alignment.
     */
    public FlowControl addCell(int row, int column, int columnSpan) {
        return addCell(row, column, columnSpan, FlowControlAttributes.HorizontalAlignment.Left, FlowControlAttributes.VerticalAlignment.Top);
    }

    /**
     * Every new cell is parented to tableContainer and inherits its assigned traits, starts at the
     * 10x17 borderless minimum with span 1 and the Smallest sizing method, and has border
     * thickness 0. tableContainer must already be set.
     */
    private FlowControl newFlowCell() {
        FlowControlAttributes attributes = new FlowControlAttributes();
        attributes.setHorizontalAlignment(FlowControlAttributes.HorizontalAlignment.Left);
        attributes.setVerticalAlignment(FlowControlAttributes.VerticalAlignment.Top);
        attributes.setBorderThickness(0);
        FlowControl flowCell = new FlowControl(tableContainer, attributes);
        flowCell.setAssignedTraits(tableContainer.getAssignedTraits());
        flowCell.setSize(BORDERLESS_CELL_MINIMUM_DIMENSION);
        flowCell.setMinimumSize(BORDERLESS_CELL_MINIMUM_DIMENSION);
        flowCell.setColumnSpan(DEFAULT_COLUMN_SPAN);
        flowCell.setSizingMethodology(FlowControl.SizingMethodology.Smallest);
        flowCell.setAttributes(attributes);
        return flowCell;
    }

    /**
     * Sanity check method for the table's internal consistency.
     */
    void validateTableIntegrity() {
        // Only prints to System.out and never changes the matrix. For each cell spanning n columns
        // it checks that the span stays inside the row and that the n-1 slots after it are null.
        for (int row = 0; row < cellMatrix.length; row++) {
            for (int column = 0; column < cellMatrix[row].length; column++) {
                FlowControl flowCell = cellMatrix[row][column];
                if (flowCell == null)
                    continue;
                if (flowCell.getColumnSpan() == 1)
                    continue;
                if (column + flowCell.getColumnSpan() - 1 >= cellMatrix[row].length) {
                    System.out.println("Cell " + row + ", " + column + " spans past the last column.");
                    continue;
                }
                for (int i = column + 1; i < column + flowCell.getColumnSpan(); i++) {
                    if(cellMatrix[row][i] != null)
                        System.out.println("Cell " + row + ", " + i + " is supposed to be spanned by the cell at column " + column);
                }
            }
        }
    }

    /**
     * The border image is painted first at the current origin. The matrix is then shifted inward
     * by the border (plus 8 for rounded) and shifted back, so the caller's transform is unchanged.
     * For example, a rounded border of width 3 shifts by 11 pixels.
     */
    public void paint (Graphics2D g2d, List<FlowControl> selectedCells) {
        paintTableBorder(g2d);
        if (useBorder && borderWidth > 0) {
            if (borderStyle == BorderStyle.SQUARED) {
                g2d.translate(borderWidth,borderWidth); // Accommodate the table border
                paintMatrix(g2d, selectedCells);
                g2d.translate(-borderWidth,-borderWidth);
            } else {
                g2d.translate(borderWidth + ROUNDED_BORDER_SPACING,borderWidth + ROUNDED_BORDER_SPACING);
                paintMatrix(g2d, selectedCells);
                g2d.translate(-(borderWidth + ROUNDED_BORDER_SPACING),-(borderWidth + ROUNDED_BORDER_SPACING));
            }
        } else {
            paintMatrix(g2d, selectedCells);
        }
    }

    /**
     * A null selection means no cell is highlighted.
     */
    public void paint(Graphics2D g2d) {
        paint(g2d, null);
    }

    public void paintAndHighlight(Graphics2D g2d, List<FlowControl> selectedCells) {
        paint(g2d, selectedCells);
    }
    
    /**
     * Drawing white in XOR mode over black inverts the cell's pixels. The graphics origin must
     * already be at the cell's top-left, which paintMatrix arranges, and setPaintMode restores
     * normal drawing.
     */
    private void highlightCell(Graphics2D g2d, FlowControl cell) {
    	if (cell != null) {
        	g2d.setXORMode(Color.black);
    		g2d.setColor(Color.white);
    		g2d.fillRect(0, 0, cell.getWidth(), cell.getHeight());
    	   	g2d.setPaintMode();
    	}
    }

    /**
     * Walks each row left to right: draw the outline, paint the cell at the current origin,
     * highlight it, move right by its width, then paint a spacer if further columns follow. At the
     * end of a row it moves back left and down by the row's step height; at the end it moves back
     * up.
     */
    private void paintMatrix(Graphics2D g2d, List<FlowControl> selectedCells) {
        Stroke oldStroke = g2d.getStroke();
        g2d.setStroke(outlineStroke);
        int accumulatedColumnWidth = 0;
        int accumulatedRowHeight = 0;
        int columnIndex = 0;
        int columnHeight = 0;
        for (FlowControl[] row : cellMatrix) {
            for (FlowControl cell : row) {
                if (cell != null) {
                    // Compared by reference against the matrix's last row array, so only the
                    // bottom row gets bottom outline lines.
                    boolean isLastRow = (cellMatrix[cellMatrix.length - 1] == row);
                    paintBorderOnBorderlessCell(g2d, cell, isLastRow);

                    cell.paint(g2d, new Point());
                    if (selectedCells != null && selectedCells.contains(cell)) {
                        highlightCell(g2d, cell);
                    }
                    accumulatedColumnWidth += cell.getWidth();
                    g2d.translate(cell.getWidth(), 0);
                    // columnIndex counts every slot, null ones included, so this tests whether any
                    // column lies beyond this cell's span. With 3 columns and a cell at index 1
                    // spanning 2, 3-(1+2)=0, so no spacer is drawn.
                    if (row.length - (columnIndex + cell.getColumnSpan()) > 0) {
                        if (paintColumnSpacer(cell.getHeight(), g2d, isLastRow) > 0) {
                            accumulatedColumnWidth += getColumnSpacerWidth();
                            g2d.translate(getColumnSpacerWidth(), 0);
                        }
                    }
                    // The height of the last non-null cell in the row becomes the vertical step
                    // for the next row.
                    columnHeight = cell.getHeight();
                }
                columnIndex++;
            }
            accumulatedRowHeight +=  columnHeight;
            g2d.translate(-accumulatedColumnWidth, columnHeight);
            accumulatedColumnWidth = 0;
            columnIndex = 0;
            columnHeight = 0;
        }
        // Undoes the accumulated downward moves; every row's horizontal moves were already undone
        // at the end of that row.
        g2d.translate(0, -accumulatedRowHeight);
        g2d.setStroke(oldStroke);
    }

    /**
     * Each cell's bounds come from getCellInfo in table-relative coordinates, including the
     * 1-pixel origin and any border offset. The rectangle is intersected with them as given.
     */
    public List<FlowControl> getSelectedCells(Rectangle absoluteSelectionRectangle) {
        List<FlowControl> selectedCells = new ArrayList<FlowControl>();
        for (FlowControl[] row : cellMatrix) {
            for (FlowControl cell : row) {
                if (cell != null) {
                    CellInfo cellInfo = getCellInfo(cell);
                    Point locationRelativeToTable = cellInfo.getRelativeToTableTopLeft();
                    Rectangle cellBounds = new Rectangle(locationRelativeToTable.x, locationRelativeToTable.y, cell.getWidth(), cell.getHeight());
                    if (absoluteSelectionRectangle.intersects(cellBounds)) {
                        selectedCells.add(cell);
                    }
                }
            }
        }
        return selectedCells;
    }

    public void renderPreview(View view) {
        for (FlowControl[] row: cellMatrix) {
            for (FlowControl cell : row) {
                if (cell != null)
                    cell.renderPreview(view);
            }
        }
    }

    /**
     * Returns the first non-null cell in row-major order; a matrix with no cells gives an empty
     * rectangle at 0,0.
     */
    public Rectangle getFirstSelectableCellBounds() {
        for (FlowControl[] row: cellMatrix) {
            for (FlowControl cell : row) {
                if (cell != null) {
                    CellInfo cellInfo = getCellInfo(cell);
                    Point locationRelativeToTable = cellInfo.getRelativeToTableTopLeft();
                    return new Rectangle(locationRelativeToTable.x, locationRelativeToTable.y, cell.getWidth(), cell.getHeight());
                }
            }
        }
        return new Rectangle(0,0,0,0);
    }

    /**
     * Shifts to the table's location, then for each row carrying a Conditional trait draws a small
     * icon 12 pixels left of the table. It steps down by each row's required height and undoes all
     * shifts at the end.
     */
    void paintConditionTraitIcon(Graphics2D graphics) {
        int cumulativeHeight = 0;
        graphics.translate(boundary.x, boundary.y);
        for (Row row : allRows) {
            if (row.getTrait(Conditional.class) != null) {
                graphics.drawImage(VbImage.IMAGE_CONDITIONAL_SMALL.getImage(), -12, calculateConditionalImagePositionY(), null);
            }
            graphics.translate(0, row.getRequiredHeight());
            cumulativeHeight += row.getRequiredHeight();
        }
        graphics.translate(0, -cumulativeHeight);
        graphics.translate(-boundary.x, -boundary.y);
    }

    /**
     * The icon sits 2 pixels below the border, plus the rounded inset. For example, a rounded
     * border of width 2 gives 2 + 2 + 8 = 12.
     */
    private int calculateConditionalImagePositionY() {
        int positionY = getBorderWidth() + 2;
        if (isRoundedBorder()) {
            positionY += ROUNDED_BORDER_SPACING;
        }
        return positionY;
    }

    /**
     * Draws a grey guide outline when the cell has no border of its own or the table border width
     * is 0. Only the last row gets a bottom line; every other row's bottom edge is drawn as the
     * next row's top line.
     */
    private void paintBorderOnBorderlessCell(Graphics2D graphics, FlowControl cell, boolean isLastRow) {
        if (!cell.getAttributes().getUseBorder() || borderWidth == 0) {
            Color originalColor = graphics.getColor();
            graphics.setColor(DEFAULT_OUTLINE_COLOR);
            graphics.drawLine(0, 0, cell.getWidth() - 1, 0); // Top horizontal line
            graphics.drawLine(0, 0, 0, cell.getHeight()); // Left vertical line
            graphics.drawLine(cell.getWidth() - 1, 0, cell.getWidth() - 1, cell.getHeight() - 1); // Right vertical line
            if (isLastRow) {
                graphics.drawLine(0, cell.getHeight() - 1, cell.getWidth() - 1, cell.getHeight() - 1);  // Last bottom lines
            }
            graphics.setColor(originalColor);
        }
    }

    /**
     * Paints the table's column spacer (the colored strip between columns), or does nothing if the
     * table isn't set to use a table spacer.
     * @param height The height of the table's current row.
     * @return The width of the column spacer.
     */
    private int paintColumnSpacer(int height, Graphics2D g2d, boolean isLastRow) {
        // The returned value is the spacer width whether or not anything was painted, so the
        // caller's "> 0" check is the same as asking whether spacers are enabled.
        if (getColumnSpacerWidth() > 0) {
            Color originalColor = g2d.getColor();
            g2d.setColor(COLUMN_SPACER_FILL_COLOR);
            g2d.fillRect(0, 0, getColumnSpacerWidth(), height);
            g2d.setColor(DEFAULT_OUTLINE_COLOR);
            g2d.drawLine(0, 0, getColumnSpacerWidth(), 0); // Draw top horizontal line
            if (isLastRow) {
                g2d.drawLine(0, height - 1, getColumnSpacerWidth(), height - 1); // Draw bottom horizontal line
            }
            g2d.setColor(originalColor);
        }
        return getColumnSpacerWidth();
    }

    private void paintTableBorder(Graphics2D graphics) {
        // Needs a boundary with positive width and height, because BufferedImage rejects a zero
        // dimension, so calculateSize must have run first. The border and background are drawn
        // into this image, which is then filtered and drawn at the current origin.
        BufferedImage tempImage = new BufferedImage(boundary.width, boundary.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2D = (Graphics2D)tempImage.getGraphics();

        // Without a table background, the marker colour is painted so the filter below can clear
        // those pixels.
        Color backgroundColorToUse = useTableBackgroundColor ? tableBackgroundColor : DEFAULT_TRANSPARENT_COLOR;

        if (useBorder && borderWidth > 0) {
            Color originalColor = g2D.getColor();

            if (borderStyle == BorderStyle.SQUARED) {
                g2D.setColor(borderColor);
                // Squared style: the whole area is filled with the border colour, then the inside
                // is filled with the background, leaving a frame borderWidth pixels wide.
                g2D.fillRect(0, 0, boundary.width, boundary.height);  // Paint a filled rectangle in the border color.

                g2D.setColor(backgroundColorToUse);
                g2D.fillRect(borderWidth, borderWidth, boundary.width - (borderWidth * 2), boundary.height - (borderWidth * 2));
            } else if (borderStyle == BorderStyle.ROUNDED) {
                RenderingHints renderingHints = g2D.getRenderingHints();
                g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Stroke stroke = g2D.getStroke();
                g2D.setStroke(new BasicStroke(2.0f));

                g2D.setColor(borderColor);
                int borderRadius = 0;
                // Border widths of 0 or of 21 and above get radius 0, which makes the outer shape
                // a plain rectangle.
                if (borderWidth > 0 && borderWidth < borderRadiusArray.length) {
                    borderRadius = borderRadiusArray[borderWidth];
                }
                g2D.fillRoundRect(0, 0, boundary.width, boundary.height, borderRadius, borderRadius);  // Paint a filled rectangle in the border color.

                g2D.setColor(backgroundColorToUse);
                // The inner shape always uses a fixed arc of 25, whatever the outer radius is.
                g2D.fillRoundRect(borderWidth, borderWidth, boundary.width - (borderWidth * 2), boundary.height - (borderWidth * 2), 25, 25);

                g2D.setStroke(stroke);
                g2D.setRenderingHints(renderingHints);
            }

            g2D.setColor(originalColor);
        } else {
            g2D.setColor(backgroundColorToUse);
            g2D.fillRect(0, 0, boundary.width, boundary.height);
        }

        // This forces transparent pixels to be present.
        Image drawImage = transformToTransparency(tempImage);

        graphics.drawImage(drawImage, 0, 0, null);
        g2D.dispose();
    }

    private Image transformToTransparency(BufferedImage image)
    {
        ImageFilter filter = new RGBImageFilter()
        {
            @Override
            public final int filterRGB(int x, int y, int rgb)
            {
                // Color(int) ignores the alpha byte, so only the red, green and blue values decide
                // which pixels become transparent.
                Color compareColor = new Color(rgb);

                if ((DEFAULT_TRANSPARENT_COLOR.getRed() == compareColor.getRed()) &&
                   (DEFAULT_TRANSPARENT_COLOR.getBlue() == compareColor.getBlue()) &&
                (DEFAULT_TRANSPARENT_COLOR.getGreen() == compareColor.getGreen()) ) {
                      return 0x00000000;
                } else {
                      return rgb;
                }
            }
        };

        ImageProducer ip = new FilteredImageSource(image.getSource(), filter);
        return Toolkit.getDefaultToolkit().createImage(ip);
    }

    /**
     * Calculates the size of the table, including the width and height of all cells and columns.
     */
    public void calculateSize(int cellRow, int cellColumn) {
        // The steps must run in this order. Measuring fills the row and column requirements,
        // setCellSizes pushes them into the cells, and calculateColumnAndRowSizes turns them into
        // positions and total content size.
        List<CellPosition> affectedCellPositions = calculateCellSizes(cellRow, cellColumn);

        setCellSizes(affectedCellPositions);

        Dimension rowColumnDimension = calculateColumnAndRowSizes();
        // Squared adds the border on both sides; rounded also adds 8 on each side. For example,
        // content of 100x50 with a rounded border of 2 gives 120x70. Without a border the boundary
        // is just the content size.
        if (useBorder) {
            if (borderStyle == BorderStyle.SQUARED) {
                boundary.setSize(rowColumnDimension.width + (borderWidth * 2), rowColumnDimension.height + (borderWidth * 2));
            } else if (borderStyle == BorderStyle.ROUNDED) {
                boundary.setSize(rowColumnDimension.width + (borderWidth * 2) + (ROUNDED_BORDER_SPACING * 2), rowColumnDimension.height + (borderWidth * 2) + (ROUNDED_BORDER_SPACING * 2));
            }
        } else {
            boundary.setSize(rowColumnDimension.width, rowColumnDimension.height);
        }
        // The boundary is re-anchored only after its width is known, so the aligned edge or centre
        // stays at originX.
        updateBoundaryLocationBasedOnAligment();
        tableContainer.tableDealDimensionChange();
    }

    /**
     * Passing -1 for both row and column recalculates every cell.
     */
    public void calculateSize() {
        calculateSize(-1, -1);
    }

    public void calculateSize(CellPosition cellPosition) {
        calculateSize(cellPosition.row, cellPosition.column);
    }

    /**
     * Calculates the sizes of all the cells in the table.  If the cells occur in multiple rows and/or columns,
     * we have to be careful with how we handle the first pass of calculations.  The standard cells and column
     * spanning cells have to be separated out.
     * If row and column are set to -1, all table cells will be calculated.  Otherwise, only the
     * given row and/or column will be affected by the calculation.
     * @param row Index of the cell's actual row.  Set to -1 for all rows.
     * @param column Index of the cell's actual column.  Set to -1 for all columns.
     */
    private List<CellPosition> calculateCellSizes(int row, int column) {
        // Every row and column is reset even for a partial pass. Cells outside the affected set
        // still contribute their current sizes below, so the requirements are rebuilt from the
        // whole table.
        resetPreferredMinimumWidth(allColumns);
        resetPreferredMinimumHeight(allRows);

        List<CellPosition> affectedCellPositions = getAffectedCellPositions(row, column);
        ArrayList<CellPosition> affectedSpanningCellPositions = new ArrayList<CellPosition>();
        ArrayList<CellPosition> spanningCellPositions = new ArrayList<CellPosition>();

        // Single-column cells go first because a spanning cell's width is derived from the
        // required widths of the columns it covers.
        calculateStandardCellSizes(affectedCellPositions, spanningCellPositions, affectedSpanningCellPositions);

        // Now deal with the column spanning cells
        calculateColumnSpanningCellSizes(spanningCellPositions, affectedSpanningCellPositions);

        return affectedCellPositions;
    }
    
    private List<CellPosition> calculateCellSizes(CellPosition cellPosition) {
        return calculateCellSizes(cellPosition.row, cellPosition.column);
    }

    /**
     * Returns a list of cell positions to be affected by the row and/or column calculation.  The list also
     * includes the cells in the last column spanned by any affected column spanning cell.
     * If row and column are both set to -1, the affected list of cells is returned empty, since no list is required.
     * @return A list of positions to be included in the calculation.
     */
    private List<CellPosition> getAffectedCellPositions(int row, int column) {
        // If row or column is -1, its branch matches every cell, so the list is restricted only
        // when both are set. In that case it holds the given row's cells plus every cell in or
        // spanning the given column. For example, a 3x3 table of single cells with row 1 and
        // column 2 yields 5 positions.
        ArrayList<CellPosition> initialAffectedCellPositions = new ArrayList<CellPosition>();
        if (row == -1 && column == -1) {
            return initialAffectedCellPositions;
        }
        for (int rowIndex = 0; rowIndex < cellMatrix.length; rowIndex++) {
            FlowControl[] rowOfCells = cellMatrix[rowIndex];
            for (int columnIndex = 0; columnIndex < rowOfCells.length; columnIndex++) {
                FlowControl cell = rowOfCells[columnIndex];
                CellPosition cellPosition = null;
                if (cell != null) {
                    if (row == -1 || rowIndex == row) { // Match the given row
                        cellPosition =  new CellPosition(rowIndex, columnIndex);
                    } else if (column == -1 || columnIndex == column
                            || cellSpansColumn(column, new CellPosition(rowIndex, columnIndex))) { // Match the given column
                        cellPosition =  new CellPosition(rowIndex, columnIndex);
                    }
                    if (cellPosition != null && !initialAffectedCellPositions.contains(cellPosition)) {
                        initialAffectedCellPositions.add(cellPosition);
                    }
                }
             }
        }

        // The leftover width of a spanning cell is credited to its last spanned column, which
        // changes the width of every cell in that column. Those cells are therefore added too.
        // getCell moves each candidate position left to the start of the cell covering that slot.
        ArrayList<CellPosition> allAffectedCellPositions = new ArrayList<CellPosition>(initialAffectedCellPositions);
        for (CellPosition affectedCellPosition : initialAffectedCellPositions) {
            FlowControl affectedCell = cellMatrix[affectedCellPosition.row][affectedCellPosition.column];
            if (affectedCell.getColumnSpan() > 1) {
                int spanningCellsLastColumn = affectedCellPosition.column + (affectedCell.getColumnSpan() - 1);
                // Make sure the cells of every row in the spanning cell's last spanned column are
                // included in the affected list.
                for (int rowIndex = 0; rowIndex < cellMatrix.length; rowIndex++) {
                    CellPosition candidateCellPosition = new CellPosition(rowIndex, spanningCellsLastColumn);
                    FlowControl candidateCell = getCell(candidateCellPosition);
                    if (candidateCell != null && !allAffectedCellPositions.contains(candidateCellPosition)) {
                        allAffectedCellPositions.add(candidateCellPosition);
                    }
                }
            }
        }
        return allAffectedCellPositions;
    }

    /**
     * Checks to see if the given column is within the given cell's span.
     * @param column The column to check.
     * @param cellPosition The position of the cell to check.
     * @return true if the cell spans the column; false if it doesn't or there is no cell at the position.
     */
    private boolean cellSpansColumn(int column, CellPosition cellPosition) {
        // Returns true when the column lies between the cell's start and its last spanned column,
        // inclusive. For example, a cell at column 1 spanning 3 covers 1 to 3, so column 2 gives
        // true.
        FlowControl cell = cellMatrix[cellPosition.row][cellPosition.column];
        if (cell != null) {
            int cellsLastSpannedColumn = cellPosition.column + (cell.getColumnSpan() - 1);
            return cellPosition.column <= column && column <= cellsLastSpannedColumn;
        }
        return false;
    }

    /**
     * Calculates the sizes of the cells that don't span columns.  If no cells are listed as affected, then
     * all cells' minimum sizes will be recalculated.  The column spanning cells are put off to the side
     * for consideration later.
     */
    private void calculateStandardCellSizes(List<CellPosition> affectedCellPositions, ArrayList<CellPosition> spanningCellPositions, ArrayList<CellPosition> affectedSpanningCellPositions) {
        // An empty affected list makes every cell affected. Affected single-column cells get their
        // minimum set from the column and row floors. Every single-column cell, affected or not,
        // raises its row and column requirements to its current size. Spanning cells are only
        // collected here.
        for (int i = 0; i < cellMatrix.length; i++) {
            FlowControl[] row = cellMatrix[i];
            for (int j = 0; j < row.length; j++) {
                FlowControl flowCell = row[j];
                CellPosition flowCellPosition = new CellPosition(i, j);
                boolean isAffectedCell = affectedCellPositions.isEmpty() || affectedCellPositions.contains(flowCellPosition);
                if (flowCell != null) {
                    if (flowCell.getColumnSpan() > 1) { // Spanning cells are dealt with later.
                        spanningCellPositions.add(flowCellPosition);
                        if (isAffectedCell) {
                            affectedSpanningCellPositions.add(flowCellPosition);
                        }
                    } else {
                        if (isAffectedCell) {
                            Dimension minimumSize = new Dimension(allColumns[j].getMinimumWidth(flowCell), allRows[i].getMinimumHeight(flowCell));
                            Dimension flowCellsMinimumSize = flowCell.getMinimumSize();
                            if (!minimumSize.equals(flowCellsMinimumSize)) {
                                // Set the minimum size to the column and row minimums.
                                flowCell.setMinimumSize(minimumSize);
                            }
                        }
                        // The cell's size is read as it stands at this point, and it raises the
                        // row's and column's requirements.
                        Dimension flowCellSize = flowCell.getSize();
                        if (flowCellSize.height > allRows[i].requiredMinimumHeight)
                            allRows[i].requiredMinimumHeight = flowCellSize.height;
                        if (flowCellSize.width > allColumns[j].requiredMinimumWidth)
                            allColumns[j].requiredMinimumWidth = flowCellSize.width;
                    }
                }
            }
        }
    }

    /**
     * This method calculates the cell sizes for cells that span columns from within the effected columns
     * to columns that are outside of the effected range of rows and columns.
     * @param spanningCellPositions All the column spanning cells in the table (whether affected or not).
     * @param affectedSpanningCellPositions Just the column spanning cells that have to be recalculated.
     */
    private void calculateColumnSpanningCellSizes(List<CellPosition> spanningCellPositions, List<CellPosition> affectedSpanningCellPositions) {
        // For an affected spanning cell, the minimum width is the covered columns' required widths
        // plus the spacers between them. For example, widths 40, 30 and 50 with a 6-pixel spacer
        // sum to 3*6 + 120 - 6 = 132. A column that no single-column cell has raised still reads
        // -1 here.
        for (CellPosition cellPosition : spanningCellPositions) {
            int row = cellPosition.row;
            int column = cellPosition.column;
            FlowControl flowCell = cellMatrix[row][column];
            if (affectedSpanningCellPositions.isEmpty() || affectedSpanningCellPositions.contains(cellPosition)) {
                int minimumColumnWidth = 0;
                for (int indexSpan = 0; indexSpan < flowCell.getColumnSpan(); indexSpan++ )
                    minimumColumnWidth += getColumnSpacerWidth() + allColumns[column + indexSpan].getRequiredWidth();
                minimumColumnWidth -= getColumnSpacerWidth();
                Dimension minimumSize = new Dimension(minimumColumnWidth, allRows[row].getMinimumHeight(flowCell));
                Dimension flowCellsMinimumSize = flowCell.getMinimumSize();
                if (!minimumSize.equals(flowCellsMinimumSize)) {
                    // The minimum size of the cell is set to the column and row minimums.
                    flowCell.setMinimumSize(minimumSize);
                }
            }
            // The cell's width minus its first span-1 columns and their trailing spacers is
            // credited to its last column. For example, width 150 over columns of 40 and 30 leaves
            // 150-46-36=68. Cells are handled in row-major order, so later cells see the widths
            // raised by earlier ones.
            Dimension flowCellSize = flowCell.getSize();
            for (int indexSpan = 0; indexSpan < flowCell.getColumnSpan() - 1; indexSpan++) {
                flowCellSize.width -= (getColumnSpacerWidth() + allColumns[column + indexSpan].getRequiredWidth());
            }
            column += (flowCell.getColumnSpan() - 1);
            if (flowCellSize.height > allRows[row].requiredMinimumHeight)
                allRows[row].requiredMinimumHeight = flowCellSize.height;
            if (flowCellSize.width > allColumns[column].requiredMinimumWidth)
                allColumns[column].requiredMinimumWidth = flowCellSize.width;
        }
    }

    /**
     * Only cells in the affected row and column, if one was given, are considered.  This includes any cells that
     * span a column width through the affected row and column.
     * @param affectedCellPositions Cells of all column spans in those rows and columns affected by a recalculation.
     */
    public void setCellSizes(List<CellPosition> affectedCellPositions) {
        // An empty list means every slot. Pushing the requirements back makes each cell's minimum
        // size the shared column width and row height; setCellSize skips null slots.
        if (affectedCellPositions.isEmpty()) {
            for (int row = 0; row < cellMatrix.length; row++) {
                for (int column = 0; column < cellMatrix[row].length; column++) {
                    setCellSize(row, column);
                }
            }
        } else {
            for (CellPosition cellPosition : affectedCellPositions) {
                setCellSize(cellPosition.row, cellPosition.column);
            }
        }
    }

    /**
     * Set the size of a particular cell to its column width, plus its maximum row height.
     * @param row The cell's actual row.
     * @param column The cell's actual column.
     */
    public void setCellSize(int row, int column) {
        FlowControl flowCell = cellMatrix[row][column];
        if (flowCell != null) {
            // Starts from the first column's width and the row's height, then adds a spacer and
            // the width of each further spanned column. For example, a span of 2 over columns of
            // 40 and 30 with 6-pixel spacers gives 76 wide.
            Dimension size = new Dimension(allColumns[column].getRequiredWidth(), allRows[row].getRequiredHeight());
            for (int indexSpan = 1; indexSpan < flowCell.getColumnSpan(); indexSpan++ ) {
                size.width += getColumnSpacerWidth() + allColumns[column + indexSpan].getRequiredWidth();
            }
            flowCell.setMinimumSize(size);
        }
    }

    private Dimension calculateColumnAndRowSizes() {
        // Positions are 1-based and inclusive, with spacers only between columns. For example,
        // widths 40 and 30 give columns 1..40 and 47..76 and a total width of 76. Rows have no
        // spacers: heights 17 and 20 give 1..17 and 18..37.
        int cumulativeWidth = 0;
        for (Column column : allColumns) {
            int width = column.getRequiredWidth();
            // Compared by reference, so only the first column gets no leading spacer.
            if (column != allColumns[0]) {
                cumulativeWidth += getColumnSpacerWidth();
            }
            column.startingPosition = cumulativeWidth + 1; // Add origin offset
            cumulativeWidth += width;
            column.endingPosition = cumulativeWidth;
        }
        int cumulativeHeight = 0;
        for (Row row : allRows) {
            int height = row.getRequiredHeight();
            row.startingPosition = cumulativeHeight + 1; // Add origin offset
            cumulativeHeight += height;
            row.endingPosition = cumulativeHeight;
        }
        return new Dimension(cumulativeWidth, cumulativeHeight);
    }

    private void updateBoundaryLocationBasedOnAligment() {
        // For example, with originX 200 and width 120, LEFT gives x=200, RIGHT gives 80 and CENTER
        // gives 140. The centre uses integer halving, so a width of 121 also gives 140.
        switch (horizontalAlignment) {
            case LEFT: // Left
                boundary.x = originX;
                break;
            case RIGHT: // Right
                boundary.x = originX - boundary.width;
                break;
            case CENTER: // Center
                int halfWidthOfTable = boundary.width / 2;
                boundary.x = originX - halfWidthOfTable;
        }
    }

    public void setLocation(int x, int y) {
        // After moving, the anchor is recomputed from the new position and the current width, so
        // later width changes keep the aligned edge or centre where the caller put it.
        boundary.setLocation(x, y);
        initOriginX();
    }

    public void setHorizontalAlignment(int alignment) {
        // Setting the same alignment again returns early. A new alignment recomputes the anchor
        // from the current boundary, so the table does not move until the next calculateSize
        // re-anchors it.
        if (alignment == this.horizontalAlignment) {
            return;
        }
        this.horizontalAlignment = alignment;
        initOriginX();
    }

    private void initOriginX() {
        // The inverse of updateBoundaryLocationBasedOnAligment. For example, RIGHT with x 80 and
        // width 120 gives originX 200. An unrecognised alignment leaves originX unchanged.
        switch (horizontalAlignment) {
            case LEFT: // Left
                originX = boundary.x;
                break;
            case RIGHT: // Right
                originX = boundary.x + boundary.width;
                break;
            case CENTER: //Center
                int halfWidthOfTable = boundary.width / 2;
                originX = boundary.x + halfWidthOfTable;
        }
    }

    /**
     * Determines if the given cell is spanned by a cell, and if so, which column that spanning cell starts in.
     * @return The first column found in the span; -1 if the cell doesn't exist; or if no cells were found in
     * the span.
     */
    private int getSpanningCellColumn(int row, int column) {
        FlowControl foundCell = null;
        // Walks left over null slots to the start of the cell covering the given slot. For
        // example, in a row [A spanning 3, null, null, B], column 2 gives 0.
        while (foundCell == null && column >= 0) {
            foundCell = cellMatrix[row][column];
            if (foundCell == null) {
                column--;
            }
        }
        if (foundCell == null) {
            return -1;
        }
        return column;
    }

    public CellPosition getCellPositionAtLocation(Point relativeToTableLocation) {
        CellInfo selectedCellInfo = getCellInfoAtLocation(relativeToTableLocation);
        if (selectedCellInfo != null) {
            return selectedCellInfo.cellPosition;
        }
        return null;
    }

    /**
     * The field itself is returned, so a caller changing the rectangle changes the table's
     * boundary directly.
     */
    public Rectangle getBounds() {
        return boundary;
    }

    /***************************************** TABLE DEAL MODEL ACCESS METHODS **************************************/

    /**
     * Replace the oldControl from within its constraint location with newControl
     * @param oldControl Control to be replaced.
     * @param newControl New control to be put in place of the old one.
     * @return true if successful
     */
    public boolean swapControls(Control oldControl, Control newControl) {
        // Groups and controls already in a group are rejected. The new control is added to the old
        // control's cell at the old control's position, then that cell's row and column are
        // recalculated.
        if (newControl instanceof Group) {
            return false;
        }
        if (newControl.getGroup() != null) {
            return false;
        }
        ControlInfo controlInfo = getControlInfo(oldControl);
        if (controlInfo != null) {
            Point controlsPosition = controlInfo.cell.getChildsAbsoluteLocation(oldControl);
            controlInfo.cell.addControl(newControl, controlsPosition);
            calculateSize(controlInfo.cellPosition.row, controlInfo.cellPosition.column);
            return true;
        }
        return false;
    }

    public void controlModified(Control control) {
        if (control != null) {
            CellPosition modifiedCellPosition = null;
            // A cell reports its own position. Any other control is looked up through the cell
            // containing it; a control in no cell triggers no recalculation.
            if (control instanceof FlowControl) {
                CellInfo cellInfo = getCellInfo((FlowControl)control);
                if (cellInfo != null) {
                    modifiedCellPosition = cellInfo.cellPosition;
                }
            } else {
                ControlInfo controlInfo = getControlInfo(control);
                if (controlInfo != null) {
                    modifiedCellPosition = controlInfo.cellPosition;
                }
            }
            if (modifiedCellPosition != null) {
             calculateSize(modifiedCellPosition);
            }
        }
    }

    public boolean addControl(Control control, Point location) {
        if (control != null) {
            // location is in the parent's coordinates; getDropLocation converts it and asks the
            // cell under it for a drop location. No cell there means failure.
            DropLocation dropLocation = getDropLocation(control, location);
            if (dropLocation == null) {
                return false;
            }
            return addControl(control, dropLocation);
        }
        return false;
    }

    public boolean addControl(Control control, DropLocation dropLocation) {
        if (control != null) {
            // A control already in the table is first removed from its old cell, and that cell's
            // sizes are remeasured before the add.
            ControlInfo controlInfo = getControlInfo(control);
            if (controlInfo != null) {
                controlInfo.cell.removeControl(control);
                calculateCellSizes(controlInfo.cellPosition);
            }
            // The drop target must be a FlowControl, or this cast throws ClassCastException. A
            // target that is not one of this table's cells makes getCellInfo return null and the
            // method return false.
            FlowControl flow = (FlowControl) dropLocation.getDropTarget();
            CellInfo cellInfo = getCellInfo(flow);
            if (cellInfo != null) {
                if (cellInfo.cell.addControl(control, dropLocation)) {
                    calculateSize(cellInfo.cellPosition);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean addControl(Control control, CellInfo cellInfo) {
        if (control != null) {
            ControlInfo controlInfo = getControlInfo(control);
            if (controlInfo != null) {
                controlInfo.cell.removeControl(control);
                calculateCellSizes(controlInfo.cellPosition);
            }
            if (cellInfo != null) {
                // The cell's own top-left is passed as the point, so the cell-relative location is
                // (0,0) and the control is added at the cell's top-left corner.
                Point addToCellLocation = getRelativeCellLocation(cellInfo.relativeToTableTopLeft, cellInfo);
                if (cellInfo.cell.addControl(control, addToCellLocation)) {
                    calculateSize(cellInfo.cellPosition);
                    return true;
                }
            }
        }
        return false;
    }

    public Point getCellsRowColumn(FlowControl findCell) {
        // Compares by reference. The result's x is the row and y is the column; null means the
        // cell is not in the matrix.
        for (int row = 0; row < cellMatrix.length; row++) {
             for (int column = 0; column < cellMatrix[row].length; column++) {
                 if (findCell == cellMatrix[row][column]) {
                    return new Point(row, column);
                 }
             }
        }
        return null;
    }

    public FlowControl[][] getCellMatrix() {
         return cellMatrix;
    }

    public FlowControl addCell(int row, int column) {
        // Places a span-1 cell without clearing neighbouring slots and without recalculating
        // sizes.
        FlowControl cell = newFlowCell();
        cellMatrix[row][column] = cell;
        return cell;
    }

    public void removeControl(Control control) {
        FlowControl controlsCell = getCell(control);
        if (controlsCell != null) {
            controlsCell.removeControl(control);
            // The whole table is recalculated, since the emptied cell may shrink its row and
            // column.
            calculateSize();
        }
    }

    public boolean contains(Control control) {
        return getCell(control) != null;
    }

    public List<Control> containedControls() {
        ArrayList<Control> controls = new ArrayList<Control>();
        for (FlowControl[] row : cellMatrix) {
            for (FlowControl cell : row) {
                if (cell != null) {
                    controls.addAll(cell.containedControls());
                }
            }
        }
        return controls;
    }

    public void setTableBorder(Color borderColor, int borderWidth, BorderStyle style) {
        // All three values are set before a single recalculation. A null colour is tolerated here
        // because getBorderColor falls back to the outline colour.
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
        this.borderStyle = style;
        calculateSize();
    }

    public Color getBorderColor() {
        if (borderColor != null) {
            return borderColor;
        } else {
            return DEFAULT_OUTLINE_COLOR;
        }
    }

    public String getBorderColorAsString() {
        // Fills a null border colour in with the default before converting it, so the field
        // changes as a side effect.
        if (borderColor == null) {
            borderColor = DEFAULT_OUTLINE_COLOR;
        }
        return Style.convertColorToString(borderColor);
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderColor(String color) {
        // A string that does not convert to a colour resets the border to the default outline
        // colour. No recalculation is needed, because colour does not affect size.
        Color newColor = Style.convertStringToColor(color);
        if (newColor != null) {
            borderColor = newColor;
        } else {
            borderColor = DEFAULT_OUTLINE_COLOR;
        }
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        calculateSize();
    }

    public void setBorderStyle(String style) {
        // An unknown name makes BorderStyle.valueOf throw IllegalArgumentException. Neither style
        // setter calls calculateSize, so the boundary reflects the new style only after the next
        // recalculation.
        this.borderStyle = BorderStyle.valueOf(style);
    }

    public void setBorderStyle(BorderStyle style) {
        this.borderStyle = style;
    }

    public String getBorderStyleAsString() {
        return borderStyle.name();
    }

    public void setUseColumnSpacers(boolean use) {
        this.useColumnSpacers = use;
        calculateSize();
    }

    public boolean getUseColumnSpacers() {
        return useColumnSpacers;
    }

    public int getColumnSpacerWidth() {
        if (useColumnSpacers)
            return COLUMN_SPACER_WIDTH;
        else
            return 0;
    }

    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public int getOriginX() {
        return originX;
    }

    public void insertRow(int at, int modelRow) {
        // New rows are copied by reference: rows above at keep their index, then a new row of
        // single-column cells is placed at at, then the old rows from at onward move down one. The
        // old Row records move with their rows, and the inserted row gets a fresh record.
        FlowControl[][] newCells = new FlowControl[cellMatrix.length + 1][cellMatrix[0].length];
        Row[] newRows = new Row[newCells.length];
        FlowControl[][] alignmentCells = new FlowControl[1][cellMatrix[0].length];
        for (int i = 0; i < cellMatrix[0].length; i++) {
            alignmentCells[0][i] = cellMatrix[modelRow][i];
        }
        for (int row = 0; row < at; row++) {
            for (int column = 0; column < cellMatrix[0].length; column++) {
                moveCell(row, column, cellMatrix, row, column, newCells);
            }
            newRows[row] = allRows[row];
        }
        for (int column = 0; column < newCells[0].length; column++) {
            FlowControl flowCell = newFlowCell();
            // Each new cell copies its alignment from the cell covering the same column in
            // modelRow, an index into the old matrix. For example, in a model row [A spanning 2,
            // null, B], columns 0 and 1 copy A and column 2 copies B.
            int newColumn = getSpanningCellColumn(modelRow, column);
            FlowControl alignmentCell = alignmentCells[0][newColumn];
            flowCell.setHorizontalAlignment(alignmentCell.getAttributes().getHorizontalAlignment());
            flowCell.setVerticalAlignment(alignmentCell.getAttributes().getVerticalAlignment());
            newCells[at][column] = flowCell;
        }
        newRows[at] = new Row();
        for (int row = at; row < cellMatrix.length; row++) {
            for (int column = 0; column < cellMatrix[0].length; column++) {
                moveCell(row, column, cellMatrix, row + 1, column, newCells);
            }
            newRows[row + 1] = allRows[row];
        }
        setNewCells(newCells, newRows, allColumns);
    }

    public void insertColumn(int at, int modelColumn) {
        // Move the original cells over to the new matrix, leaving an open column at "at"
        FlowControl[][] newCells = new FlowControl[cellMatrix.length][cellMatrix[0].length + 1];
        for (int row = 0; row < cellMatrix.length; row++) {
            for (int column = 0; column < at; column++) {
                moveCell(row, column, cellMatrix, row, column, newCells);
            }
        }

        // Create the new column cells
        createNewColumnCells(at, modelColumn, newCells);

        // Finish moving the original table cells into the new matrix after the inserted column
        for (int row = 0; row < cellMatrix.length; row++) {
            for (int column = at; column < cellMatrix[0].length; column++) {
                moveCell(row, column, cellMatrix, row, column + 1, newCells);
            }
        }

        // And then create the new columns array.
        Column[] newColumns = new Column[newCells[0].length];
        for (int i = 0; i < at; i++) {
            newColumns[i] = allColumns[i];
        }
        // The inserted column gets a fresh record with no user minimum; the other records shift
        // with their columns.
        newColumns[at] = new Column();
        for (int i = at + 1; i < newColumns.length; i++) {
            newColumns[i] = allColumns[i - 1];
        }
        setNewCells(newCells, allRows, newColumns);
    }

    /**
     * Create the cells for the new column.  The new column uses the model column's alignment attributes.
     * @param at Where to put the column
     * @param modelColumn The column to copy attributes from
     * @param newCells The new cells matrix
     */
    private void createNewColumnCells(int at, int modelColumn, FlowControl[][] newCells) {
        FlowControl[][] alignmentCells = new FlowControl[cellMatrix.length][1];
        for (int row = 0; row < cellMatrix.length; row++) {
            alignmentCells[row][0] = cellMatrix[row][modelColumn];
        }
        // At column 0 no cell can span into the new column, so every row gets its own new cell
        // aligned like that row's modelColumn slot.
        if (at == 0) {
            for (int row = 0; row < newCells.length; row++) {
                FlowControl tableCell = newFlowCell();
                FlowControl alignmentCell = alignmentCells[row][0];
                tableCell.setHorizontalAlignment(alignmentCell.getAttributes().getHorizontalAlignment());
                tableCell.setVerticalAlignment(alignmentCell.getAttributes().getVerticalAlignment());
                newCells[row][at] = tableCell;
            }
        } else {
            // Elsewhere, a row whose cell covering column at-1 spans several columns has that cell
            // widened by one, leaving the new slot null. For example, in [A spanning 2, null, B],
            // inserting at 2 makes A span 3 and moves B to 3. Otherwise the row gets a new aligned
            // cell.
            for (int row = 0; row < newCells.length; row++) {
                int newColumn = getSpanningCellColumn(row, at - 1);
                FlowControl previousCell = newCells[row][newColumn];
                if (previousCell.getColumnSpan() > 1) {
                    previousCell.setColumnSpan(previousCell.getColumnSpan() + 1);
                } else {
                    FlowControl tableCell = newFlowCell();
                    FlowControl alignmentCell = alignmentCells[row][0];
                    tableCell.setHorizontalAlignment(alignmentCell.getAttributes().getHorizontalAlignment());
                    tableCell.setVerticalAlignment(alignmentCell.getAttributes().getVerticalAlignment());
                    newCells[row][at] = tableCell;
                }
            }
        }
    }

    private FlowControl moveCell(int fromRow, int fromColumn, FlowControl[][] oldCells, int newRow, int newColumn, FlowControl[][] newCells) {
        // Only references move; destination slots start null in the fresh matrix, so a null source
        // needs no copying. The source cell is returned for callers that adjust spans.
        FlowControl compositeGraphic = oldCells[fromRow][fromColumn];
        if (compositeGraphic != null) {
            newCells[newRow][newColumn] = compositeGraphic;
        }
        return compositeGraphic;
    }

    public void deleteRow(int row) {
        // A one-row table is left unchanged.
        if (cellMatrix.length == 1) {
            return;
        }
        FlowControl[][] newCells = new FlowControl[cellMatrix.length - 1][cellMatrix[0].length];
        Row[] newRows = new Row[newCells.length];
        for (int i = 0; i < row; i++) {
             for (int j = 0; j < cellMatrix[0].length; j++) {
                 moveCell(i, j, cellMatrix, i, j, newCells);
            }
            newRows[i] = allRows[i];
        }
        // The deleted row's cells are emptied. Each control is moved to just below the table,
        // keeping its x.
        for (int column = 0; column < cellMatrix[0].length; column++) {
             removeAllControls(row, column, false);
        }
        for (int i = row + 1; i < cellMatrix.length;i++) {
            for (int j = 0; j < cellMatrix[0].length; j++) {
                 moveCell(i, j, cellMatrix, i - 1, j, newCells);
            }
            newRows[i - 1] = allRows[i];
        }
        setNewCells(newCells, newRows, allColumns);
    }

    private void removeAllControls(int row, int column, boolean deletingColumn) {
        // Each control is removed from the cell and then placed outside the table: at the right
        // edge for a column delete, or at the bottom edge for a row delete.
        FlowControl cell = cellMatrix[row][column];
        if (cell != null) {
            List<Control> controls = cell.containedControls();
            if (controls.size() > 0) {
                for (Control control : controls) {
                    cell.removeControl(control);
                    moveEntityOutsideOfTable(control, deletingColumn);
                }
            }
        }
    }

    public void deleteColumn(int column) {
        if (cellMatrix[0].length == 1) {
            return;
        }
        // Spans are adjusted in the old matrix first, so the deleted column holds only a cell
        // owned entirely by that column. Only that cell's controls are moved out, and surviving
        // spanning cells are already shifted or shrunk before the copy.
        FlowControl[][] newCells = new FlowControl[cellMatrix.length][cellMatrix[0].length - 1];

        // Set up all the column spanned cells
        handleDeletedColumnSpans(column);

        // Move the original cells over to the new matrix, skipping the column that's being deleted.
        for (int row = 0; row < cellMatrix.length; row++) {
            for (int i = 0; i < column; i++) {
                moveCell(row, i, cellMatrix, row, i, newCells);
            }
        }

        // Remove the controls
        for (int row = 0; row < cellMatrix.length; row++) {
             removeAllControls(row, column, true);
        }

        // Move the remaining original cells over to the new matrix.
        for (int row = 0; row < cellMatrix.length; row++) {
            for (int i = column + 1; i < cellMatrix[0].length; i++) {
                moveCell(row, i, cellMatrix, row, i - 1, newCells);
            }
        }

        // And then create the new columns array.
        Column[] newColumns = new Column[newCells[0].length];
        for (int i = 0; i < column; i++) {
            newColumns[i] = allColumns[i];
        }
        for (int i = column + 1; i < allColumns.length; i++) {
            newColumns[i - 1] = allColumns[i];
        }
        setNewCells(newCells, allRows, newColumns);
    }

    /**
     * Adjusts the column spanning cells that cover the deleted column.
     */
    private void handleDeletedColumnSpans(int column) {
        // Case by case for a row [A spanning 3, null, null, B]. Deleting column 0 puts a fresh
        // cell at 0 and moves A to 1 with span 2. Deleting column 1 shrinks A to span 2. Deleting
        // column 2 puts a fresh cell at 2 and sets A's span to 2. Each case leaves [A spanning 2,
        // null, B].
        for (int row = 0; row < cellMatrix.length; row++) {
            int spannedColumn = getSpanningCellColumn(row, column);
            FlowControl cell = cellMatrix[row][spannedColumn];
            if (spannedColumn == column) {
                if (cell.getColumnSpan() != 1) {
                    FlowControl tableCell = newFlowCell();
                    cellMatrix[row][column] = tableCell;
                    cellMatrix[row][column + 1] = cell;
                    cell.setColumnSpan(cell.getColumnSpan() - 1);
                }
            } else {
                int newSpan = column - spannedColumn;
                int lastSpannedColumn = spannedColumn + cell.getColumnSpan() - 1;
                if (lastSpannedColumn > column) {
                    cell.setColumnSpan(cell.getColumnSpan() - 1);
                } else {
                    FlowControl tableCell = newFlowCell();
                    cellMatrix[row][column] = tableCell;
                    cell.setColumnSpan(newSpan);
                }
            }
        }
    }

    private void setNewCells(FlowControl[][] newCells, Row[] newRows, Column[] newColumns) {
        // Clears the old array's slots before switching to the new structures. The cleanup can
        // call deleteColumn, which calls back into this method, so a cascade of removed columns
        // finishes before validation and the final calculateSize.
        for (int row = 0; row < cellMatrix.length; row++) {
             for (int column = 0; column < cellMatrix[0].length; column++) {
                 cellMatrix[row][column] = null;
            }
        }
        cellMatrix = newCells;
        allRows = newRows;
        allColumns = newColumns;

        cleanupCompletelySpannedColumns();

        validateTableIntegrity();
        calculateSize();
    }

    public void mergeCells(int row, int column, int spannedColumn, MergeCellsInteraction interaction) {
        FlowControl cell = cellMatrix[row][column];
        int totalSpan = 1;
        // Steps by each found cell's span, so covered slots are not visited twice. Each cell's
        // values are merged into the target and its slot cleared. For example, in a row [A, B
        // spanning 2, null, C], merging 0 to 2 gives A a span of 3. A cell reaching past
        // spannedColumn adds its full span.
        for (int i = column + 1; i <= spannedColumn; ) {
            FlowControl spannedCell = cellMatrix[row][i];
            int singleCellsSpan;
            if (spannedCell != null) {
                singleCellsSpan = spannedCell.getColumnSpan();
                cell.mergeCellValues(spannedCell);
            } else {
                singleCellsSpan = 1;
            }
            cellMatrix[row][i] = null;
            i += singleCellsSpan;
            totalSpan += singleCellsSpan;
        }
        cell.setColumnSpan(totalSpan);

        cleanupCompletelySpannedColumns();

        validateTableIntegrity();
        calculateSize();
    }

    private void moveEntityOutsideOfTable(Control control, boolean verticalLine) {
        // For a column delete (true) the control's x becomes the boundary's right edge; otherwise
        // its y becomes the bottom edge. Both are in the boundary's coordinates.
        int x = control.getBounds().x;
        int y = control.getBounds().y;

        if (verticalLine) {
            x = this.boundary.x + this.boundary.width;
        } else {
            y = this.boundary.y + this.boundary.height;
        }
        control.setLocation(x, y);
    }

    public void splitCell(int row, int column) {
        FlowControl cell = cellMatrix[row][column];
        // A single-column cell needs a new matrix column; see splitNonSpanningCell.
        if (cell.getColumnSpan() == 1) {
            splitNonSpanningCell(row, column);
        } else {
            // A spanning cell keeps its first column, and a new cell with the same alignment takes
            // the rest. For example, A spanning 3 at column 0 becomes A spanning 1 plus a new cell
            // at column 1 spanning 2.
            FlowControl nextCell = newFlowCell();
            nextCell.setHorizontalAlignment(cell.getAttributes().getHorizontalAlignment());
            nextCell.setVerticalAlignment(cell.getAttributes().getVerticalAlignment());
            cellMatrix[row][column + 1] = nextCell;
            int newSpan = cell.getColumnSpan() - 1;
            nextCell.setColumnSpan(newSpan);
            cell.setColumnSpan(1);
        }

        cleanupCompletelySpannedColumns();

        validateTableIntegrity();
        calculateSize();
    }

    private void splitNonSpanningCell(int row, int column) {
        // Inserts a column right after the split cell. In the split row the new column gets a new
        // cell. In every other row, the cell at that column, or an earlier cell whose span reaches
        // it, is widened by one. For example, splitting cell A in [[A,B],[C,D]] gives [[A,X,B],[C
        // spanning 2,null,D]].
        FlowControl[][] newCells = new FlowControl[cellMatrix.length][cellMatrix[0].length + 1];
        for (int i = 0; i < cellMatrix.length; i++) {
            for (int j = 0; j <= column; j++) {
                FlowControl newCell = moveCell(i, j, cellMatrix, i, j, newCells);
                if (newCell != null) {
                    if (j == column) {
                        if (i != row) {
                            newCell.setColumnSpan(newCell.getColumnSpan() + 1);
                        }
                    } else if ((newCell.getColumnSpan() + j) > column) {
                        newCell.setColumnSpan(newCell.getColumnSpan() + 1);
                    }
                }
            }
        }
        FlowControl tableCell = newFlowCell();
        FlowControl allCell = cellMatrix[row][column];
        tableCell.setHorizontalAlignment(allCell.getAttributes().getHorizontalAlignment());
        tableCell.setVerticalAlignment(allCell.getAttributes().getVerticalAlignment());
        newCells[row][column + 1] = tableCell;
        for (int i = 0; i < cellMatrix.length; i++) {
            for (int j = column + 1; j < cellMatrix[0].length; j++) {
                moveCell(i, j, cellMatrix, i, j + 1, newCells);
            }
        }
        // A fresh record goes in at index column, and the old records from that index onward shift
        // one place right.
        Column[] newColumns = new Column[newCells[0].length];
        for (int i = 0; i < column; i++) {
            newColumns[i] = allColumns[i];
        }
        newColumns[column] = new Column();
        for (int i = column + 1; i < newColumns.length; i++) {
            newColumns[i] = allColumns[i - 1];
        }
        setNewCells(newCells, allRows, newColumns);
    }

    /**
     * Removes any column that is completely spanned by all other columns, if any such columns exist.
     */
    private void cleanupCompletelySpannedColumns() {
        // A column whose slots are null in every row is covered entirely by spanning cells and is
        // deleted. The index is not advanced after a delete, because the next column moves into it
        // in the replaced matrix. For example, merging columns 0 and 1 in every row removes column
        // 1 and leaves each cell with span 1.
        for (int column = 0; column < cellMatrix[0].length; ) {
            boolean entireColumnIsSpanned = true;
            for(int row = 0; (row < cellMatrix.length) && entireColumnIsSpanned; row++) {
                 entireColumnIsSpanned = (cellMatrix[row][column] == null);
            }
            if (entireColumnIsSpanned) {
                deleteColumn(column);
            } else {
                column++;
            }
        }
    }

    public Traitable getRow(int row) {
        // Exposed as Traitable so callers can attach row traits such as Conditional.
        return allRows[row];
    }

    public FlowControl getCell(int row, int column) {
        return cellMatrix[row][column];
    }

    public void setCellMinimumWidth(int column, Integer minimum) {
        // null clears the user minimum back to -1. Either way the whole table is recalculated to
        // apply it.
        if (minimum == null) {
            allColumns[column].userMinimumWidth = -1;
        } else {
            allColumns[column].userMinimumWidth = minimum;
        }
        calculateSize();
    }

    public void setCellMinimumHeight(int row, Integer minimum) {
        if (minimum == null) {
            allRows[row].userMinimumHeight = -1;
        } else {
            allRows[row].userMinimumHeight = minimum;
        }
        calculateSize();
    }

    public void setRowsMinimumHeights(int[] heights) {
        // Values are stored without recalculating, so they take effect at the next calculateSize.
        // An array longer than the row count throws ArrayIndexOutOfBoundsException.
        for (int row = 0; row < heights.length; row++) {
            allRows[row].userMinimumHeight = heights[row];
        }
    }

    public void setColumnsMinimumWidths(int[] widths) {
        for (int column = 0; column < widths.length; column++) {
            allColumns[column].userMinimumWidth = widths[column];
        }
    }

    public int getRowHeight(int row) {
        // Out-of-range rows give 0. Otherwise it returns the tallest actual cell height in the
        // row, not the row's required height.
        if (row < 0 || row > allRows.length - 1) {
            return 0;
        }
        int rowHeight = 0;
        for (FlowControl cell : cellMatrix[row]) {
            if (cell != null && cell.getHeight() > rowHeight) {
                rowHeight = cell.getHeight();
            }
        }
        return rowHeight;
    }

    public int getUserMinimumRowHeight(int row) {
        return allRows[row].userMinimumHeight;
    }

    public int getUserMinimumColumnWidth(int column) {
        return allColumns[column].userMinimumWidth;
    }

    public void setTrait(Class traitClass, Trait trait, View view) {
        // Applies the trait to every non-null cell; the Row records are not touched. allRows and
        // allColumns have the matrix's dimensions, so the loops cover every slot.
        for (int row = 0; row < allRows.length; row++) {
            for (int column = 0; column < allColumns.length; column++) {
                if (cellMatrix[row][column] != null) {
                    cellMatrix[row][column].setTrait(traitClass, trait, view);
                }
            }
        }

        // If we're adding/removing style to the table, the size could change
        if (traitClass == Style.class) {
            calculateSize();
        }
    }

    public void removeTrait(Class traitClass) {
        for (int row = 0; row < allRows.length; row++) {
            for (int column = 0; column < allColumns.length; column++) {
                if (cellMatrix[row][column] != null) {
                    cellMatrix[row][column].removeTrait(traitClass);
                }
            }
        }

        // If we're adding/removing style to the table, the size could change
        if (traitClass == Style.class) {
            calculateSize();
        }
    }

    public Control getSelectedControl(Point location) {
        // Converts the point from the parent to the table and then to the cell, clamped inside the
        // cell. A hit on the cell itself, rather than on a child control, gives null.
        Point relativeToTableLocation = getRelativeTableLocation(location);
        CellInfo selectedCellInfo = getCellInfoAtLocation(relativeToTableLocation);
        if (selectedCellInfo != null) {
            Point relativeToCellLocation = getRelativeCellLocation(relativeToTableLocation, selectedCellInfo);
            Control selectedControl = selectedCellInfo.cell.getSelectedControl(relativeToCellLocation);
            if (selectedControl != selectedCellInfo.cell) {
                return selectedControl;
            }
        }
        return null;
    }

    /**
     * Return the cell at the given location.
     * @param location A point relative to the parent group.
     */
    public FlowControl getCellAtLocation(Point location) {
        // location is converted from the parent's coordinates; a point outside every row and
        // column range gives null.
        Point relativeToTableLocation = getRelativeTableLocation(location);
        CellInfo cellInfo = getCellInfoAtLocation(relativeToTableLocation);
        if (cellInfo != null) {
            return cellInfo.cell;
        }
        return null;
    }

    public DropLocation getDropLocation(Control control, Point location) {
        Point relativeToTableLocation = getRelativeTableLocation(location);
        CellInfo selectedCellInfo = getCellInfoAtLocation(relativeToTableLocation);
        if (selectedCellInfo != null) {
            Point relativeToCellLocation = getRelativeCellLocation(relativeToTableLocation, selectedCellInfo);
            return selectedCellInfo.cell.getDropLocation(control, relativeToCellLocation);
        }
        return null;
    }

    /**
     * Returns the cell that contains the given control.
     */
    public FlowControl getCell(Control control) {
        // Returns the first cell, in row-major order, whose contains reports the control.
        for (FlowControl[] row : cellMatrix) {
                for (FlowControl cell : row) {
                    if (cell != null) {
                        if (cell.contains(control)) {
                            return cell;
                        }
                    }
                }
        }
        return null;
    }

    public Point getAdjacentControlLocation(Control control) {
        // Starts from the control's table-relative point, which is the cell's offset plus the
        // control's position in the cell plus 1. It converts that to the parent's coordinates,
        // adds the cell width and one spacer, and moves 1 pixel down.
        ControlInfo controlInfo = getControlInfo(control);
        if (controlInfo != null) {
            Point absoluteControlLocation = getAbsoluteTableLocation(controlInfo.getRelativeToTableTopLeft());
            return new Point(absoluteControlLocation.x + controlInfo.cell.getWidth() + getColumnSpacerWidth(), absoluteControlLocation.y + 1);
        }
        return null;
    }

    public Point getControlsAbsoluteLocation(Control control) {
        ControlInfo controlInfo = getControlInfo(control);
        if (controlInfo != null) {
            return getAbsoluteTableLocation(controlInfo.getRelativeToTableTopLeft());
        }
        return null;
    }

    /**
     * Return the location in the parent group of the upper-left corner of the cell.
     * @param cell The cell to find.
     */
    public Point getCellsAbsoluteLocation(FlowControl cell) {
        CellInfo cellInfo = getCellInfo(cell);
        if (cellInfo != null) {
            return getAbsoluteTableLocation(cellInfo.getRelativeToTableTopLeft());
        }
        return null;
    }

    private CellPosition getCellPosition(Point relativeToTableLocation) {
        // Rows match when y is within the inclusive start to end range, so y=0 falls in no row.
        int rowPosition = -1;
        for (int rowIndex = 0; (rowIndex < allRows.length && rowPosition == -1); rowIndex++) {
            Row row = allRows[rowIndex];
            int startPosition = row.startingPosition;
            int endPosition = row.endingPosition;
            if (startPosition <= relativeToTableLocation.y && relativeToTableLocation.y <= endPosition) {
                rowPosition = rowIndex;
            }
        }
        int columnPosition = -1;
        // Each column's range is widened by half a spacer on every side that faces another column,
        // so a point on a spacer belongs to the nearer column. For example, columns 1..40 and
        // 47..76 become 1..43 and 44..76.
        int spacerExtraWidth = (getColumnSpacerWidth() / 2);
        for (int columnIndex = 0; (columnIndex < allColumns.length && columnPosition == -1); columnIndex++) {
             Column column = allColumns[columnIndex];
            int startPosition = columnIndex > 0 ? column.startingPosition - spacerExtraWidth: column.startingPosition;
            int endPosition = columnIndex != (allColumns.length - 1) ? column.endingPosition + spacerExtraWidth: column.endingPosition;
            if (startPosition <= relativeToTableLocation.x && relativeToTableLocation.x <= endPosition) {
                columnPosition = columnIndex;
            }
        }
        if (rowPosition != -1 && columnPosition != -1) {
            return new CellPosition(rowPosition, columnPosition);
        }
        return null;
    }

    private Point getCellLocation(CellPosition cellPosition) {
        // The top-left comes from the row's and column's starting positions, which are 1-based and
        // table-relative.
        Row row = allRows[cellPosition.row];
        Column column = allColumns[cellPosition.column];
        return new Point(column.startingPosition, row.startingPosition);
    }

    private FlowControl getCell(CellPosition cellPosition) {
        // Searches on a copy, then writes the found start column back into the caller's position.
        // Callers such as getCellInfoAtLocation depend on that change.
        CellPosition searchPosition = new CellPosition(cellPosition);
        FlowControl cell = cellMatrix[searchPosition.row][searchPosition.column];
        while (cell == null && searchPosition.column > -1) {
              cell = cellMatrix[searchPosition.row][--searchPosition.column];
        }
        if (cell != null) {
            // The found cell may start at an earlier column, so move the given position to that column.
            cellPosition.column = searchPosition.column;
        }
        return cell;
    }

    private CellInfo getCellInfo(FlowControl cellToFind) {
        // Each row's height is taken from its first slot, relying on column 0 never being covered
        // by a span. For example, with a squared border of 2, the second cell of the first row
        // after a 40-wide cell and a 6-pixel spacer gets top-left (49, 3).
        if (cellMatrix.length > 0) {
            int roundedBorderSpacing = 0;
            if (isRoundedBorder()) {
                roundedBorderSpacing = ROUNDED_BORDER_SPACING;
            }
            int cumulativeHeight = 0;
            int rowIndex = 0;
            for (FlowControl[] row : cellMatrix) {
                cumulativeHeight += row[0].getHeight();
                int endOfLastCellsWidth;
                int cumulativeWidth = 0;
                int columnIndex = 0;
                for (FlowControl cell : row) {
                    if (cell != null) {
                        endOfLastCellsWidth = cumulativeWidth;
                        cumulativeWidth += cell.getWidth();
                        if (cellToFind == cell) {
                            // The 1 matches the 1-based positions from calculateColumnAndRowSizes;
                            // the border and rounded inset are added on top.
                            int cellPositionX = endOfLastCellsWidth + 1 + borderWidth + roundedBorderSpacing;
                            int cellPositionY = (cumulativeHeight - cell.getHeight()) + 1 + borderWidth + roundedBorderSpacing;
                            Point topLeft = new Point(cellPositionX, cellPositionY);
                            CellPosition cellPosition = new CellPosition(rowIndex, columnIndex);
                            return new CellInfo(cell, cellPosition, topLeft);
                        }
                        if (row.length - (columnIndex + cell.getColumnSpan()) > 0) {
                            cumulativeWidth += getColumnSpacerWidth();
                        }
                    }
                    columnIndex++;
                }
                rowIndex++;
            }
        }
        return null;
    }

    private CellInfo getCellInfoAtLocation(Point relativeLocation) {
        if (cellMatrix.length > 0) {
            CellPosition cellPosition = getCellPosition(relativeLocation);
            if (cellPosition != null) {
                // getCell moves cellPosition to the covering cell's start column, which is why
                // getCellLocation is called after it.
                FlowControl cell = getCell(cellPosition);
                Point cellLocation = getCellLocation(cellPosition);
                if (cell != null) {
                    return new CellInfo(cell, cellPosition, cellLocation);
                }
            }
        }
        return null;
    }

    private ControlInfo getControlInfo(Control control) {
        if (cellMatrix.length > 0) {
            int cumulativeHeight = 0;
            int rowIndex = 0;
            for (FlowControl[] row : cellMatrix) {
                // Walks the same way as getCellInfo but adds no border or rounded offsets. The
                // point is the cell's offset plus the child's position from
                // getChildsAbsoluteLocation plus 1.
                cumulativeHeight += row[0].getHeight();
                int endOfLastCellsWidth;
                int cumulativeWidth = 0;
                int columnIndex = 0;
                for (FlowControl cell : row) {
                    if (cell != null) {
                        endOfLastCellsWidth = cumulativeWidth;
                        cumulativeWidth += cell.getWidth();
                        if (cell.contains(control)) {
                            Point absoluteLocation = cell.getChildsAbsoluteLocation(control);
                            return new ControlInfo(control, cell, new CellPosition(rowIndex, columnIndex), new Point(endOfLastCellsWidth + absoluteLocation.x + 1, cumulativeHeight - cell.getHeight() + absoluteLocation.y + 1));
                        }
                        if (row.length - (columnIndex + cell.getColumnSpan()) > 0) {
                            cumulativeWidth += getColumnSpacerWidth();
                        }
                    }
                    columnIndex++;
                }
                rowIndex++;
            }
        }
        return null;
    }

    /**
     * Translate the given point from a location in the parent to a location inside the table and inside its cells.
     * @param absoluteLocation A point relative to the parent group.
     * @return The point relative to the table.
     */
    private Point getRelativeTableLocation(Point absoluteLocation) {
        // Subtracts the boundary origin, the border and any rounded inset. For example, boundary x
        // 100 with a rounded border of 2 subtracts 110. getAbsoluteTableLocation adds the same
        // amounts back.
        int roundedBorderSpacing = 0;
        if (isRoundedBorder()) {
            roundedBorderSpacing = ROUNDED_BORDER_SPACING;
        }
        return new Point(absoluteLocation.x- boundary.x - borderWidth - roundedBorderSpacing,
                absoluteLocation.y - boundary.y - borderWidth - roundedBorderSpacing);
    }
    
    public Point getAbsoluteTableLocation(Point relativeLocation){
        int roundedBorderSpacing = 0;
        if (isRoundedBorder()) {
            roundedBorderSpacing = ROUNDED_BORDER_SPACING;
        }
        return new Point(relativeLocation.x + boundary.x + borderWidth + roundedBorderSpacing,
                relativeLocation.y + boundary.y + borderWidth + roundedBorderSpacing);
    }

    /**
     * Returns the location relative to the cell, clamped to the cell's bounds.
     */
    private Point getRelativeCellLocation(Point relativeToTableLocation, CellInfo cellInfo) {
        // Clamps to the cell: for a 40-wide cell, -3 becomes 0 and 45 becomes 39. The same applies
        // to the height.
        int xPosition = relativeToTableLocation.x - cellInfo.relativeToTableTopLeft.x;
        if (xPosition < 0) {
            xPosition = 0;
        } else if (xPosition >= cellInfo.cell.getWidth()) {
            xPosition = cellInfo.cell.getWidth() - 1;
        }
        int yPosition = relativeToTableLocation.y - cellInfo.relativeToTableTopLeft.y;
        if (yPosition < 0) {
             yPosition = 0;
        } else if (yPosition >= cellInfo.cell.getHeight()) {
             yPosition = cellInfo.cell.getHeight() - 1;
        }
        return new Point(xPosition, yPosition);
    }

    /**
     * Bundles a cell with its matrix position and top-left. The offsets in that point depend on
     * the producer: getCellInfo includes the border offsets, while getCellInfoAtLocation uses the
     * row and column records.
     */
    private class CellInfo {
        FlowControl cell;
        CellPosition cellPosition;
        Point relativeToTableTopLeft;
        public CellInfo(FlowControl cell, CellPosition cellPosition, Point relativeToTableTopLeft) {
            this.cell = cell;
            this.cellPosition = cellPosition;
            this.relativeToTableTopLeft = relativeToTableTopLeft;
        }
        FlowControl getCell() {
            return cell;
        }
        Point getRelativeToTableTopLeft() {
            return relativeToTableTopLeft;
        }
    }

    /**
     * Bundles a control with its cell, that cell's matrix position, and the control's point
     * computed by getControlInfo.
     */
    private class ControlInfo {
        Control control;
        FlowControl cell;
        CellPosition cellPosition;
        Point relativeToTableTopLeft;
        public ControlInfo(Control control, FlowControl cell, CellPosition cellPosition, Point relativeToTableTopLeft) {
            this.control = control;
            this.cell = cell;
            this.cellPosition = cellPosition;
            this.relativeToTableTopLeft = relativeToTableTopLeft;
        }
        Control getControl() {
            return control;
        }
        FlowControl getCell() {
            return cell;
        }
        Point getRelativeToTableTopLeft() {
            return relativeToTableTopLeft;
        }
    }
}
