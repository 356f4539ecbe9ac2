/*
 * Reads and writes table controls as XML elements, including their rows, cells, cell content and
 * layout. serializeIn parses the row and column counts and builds a TableControl. It reads the
 * table attributes, then goes down through readInRows, readInAllCells, readInSingleCell and
 * setCellControl. Minimum sizes are gathered into arrays along the way and applied once all rows
 * are read. The horizontal alignment comes from the parent element's layout constraint, and the
 * caller's region is shifted to match it. serializeOut mirrors this: it writes row and cell
 * children and reports a version that depends on whether any border is present.
 */
package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControlAttributes;
import com.callazo.green.builder.foundation.entities.controls.graphic.table.TableControl;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.TraitDirectorsDirector;
import com.callazo.green.builder.foundation.entities.traits.Traitable;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.serialization.InSerializer;
import com.callazo.green.builder.foundation.serialization.OutSerializer;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializer;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * An implementation of the <code>ControlSerializer</code> interface which
 * supports serialization of table controls.
 *
 */
public class TableControlSerializer implements ControlSerializer {
    /**
     * Attribute names on the table element; the row and column counts are parsed with no fallback,
     * so reading fails if either is absent or not a number.
     */
    public static final String ROW_COUNT = "row-count";

    public static final String COLUMN_COUNT = "column-count";

    /**
     * The layout constraint lives on the table element's parent, not on the table itself; the
     * three origin values map to the alignment codes 1, 0 and 2 used by readInAlignment and
     * writeOutAlignment.
     */
    public static final String LAYOUT_CONSTRAINT = "layout-constraint";
    public static final String TOP_LEFT_ORIGIN = "north-west"; //$NON-NLS-1$
    public static final String TOP_CENTER_ORIGIN = "north";
    public static final String TOP_RIGHT_ORIGIN = "north-east"; //$NON-NLS-1$
    public static final String HORIZONTAL_ALIGNMENT = "align";
    public static final String VERTICAL_ALIGNMENT = "valign";
    public static final String WRAPPING = "wrapping";

    /**
     * Child element names: cell elements are nested inside row elements, which are nested inside
     * the table element.
     */
    public static final String CELL = "cell";
    public static final String COLUMN_SPAN = "column-span";

    public static final String ROW = "row";

    private ControlFactory controlLibrarian;
    /**
     * Replaced on every serializeOut call and set back to the plain table version before that call
     * returns, so it is only meaningful in between.
     */
    protected VersionHelper version;

    public TableControlSerializer(ControlFactory controlLibrarian) {
        this.controlLibrarian = controlLibrarian;
    }

    /**
     * Reads in a table control element.
     * @param entityElement is the in Element
     * @return a Control 
     */
    @Override
    public Control serializeIn(Element entityElement, View incomingView,
                               InSerializer serializer, Control control,
                               Rectangle parentRegion, LanguageInfo lookup) {
        // incomingView must be a GraphicView, otherwise the cast throws ClassCastException.
        GraphicView view = (GraphicView) incomingView;

        // Attributes and children are read from a detached copy, but the alignment is read later
        // from the original element, because a JDOM clone has no parent.
        Element entityElementClone = (Element) entityElement.clone();
        int rows = Integer.parseInt(entityElementClone.
                getAttributeValue(ROW_COUNT));
        int columns = Integer.parseInt(entityElementClone.
                getAttributeValue(COLUMN_COUNT));
        TableControl table = new TableControl();
        // The size must be set before readInRows, which sizes its minimum-size arrays from the
        // table's row and column counts and adds cells by index.
        table.setTableSize(rows, columns);

        Trait[] traits = TraitDirectorsDirector.serializeInTraits(
                entityElementClone, view);
        table.setAssignedTraits(traits);    

        table.setId(entityElementClone.getAttributeValue("id"));

        String colorString = entityElementClone.getAttributeValue("border-color");
        table.setBorderColor(colorString);

        boolean useTableBackgroundColor;
        String useTableBackgroundAsString = entityElementClone.getAttributeValue("use-table-background");
        // Boolean.valueOf(null) is false, so a missing use-table-background attribute turns the
        // table background off; use-border below defaults the other way.
        useTableBackgroundColor = Boolean.valueOf(useTableBackgroundAsString);
        table.setUseTableBackgroundColor(useTableBackgroundColor);

        // Color and alpha are read even when the background is off, and serializeOut writes them
        // only when it is on, so both strings may be null here.
        colorString = entityElementClone.getAttributeValue("table-background-alpha");
        table.setTableBackgroundAlpha(colorString);

        colorString = entityElementClone.getAttributeValue("table-background-color");
        table.setTableBackgroundColor(colorString);

        readInRows(entityElementClone, table, view, parentRegion, serializer);

        String stringBorderWidth = entityElementClone.getAttributeValue("border-width");
        table.setBorderWidth(stringBorderWidth);

        boolean useBorder;
        String useBorderAsString = entityElementClone.getAttributeValue("use-border");
        // A missing or empty use-border means a border is used; any other value than "true"
        // (ignoring case) turns it off.
        if(useBorderAsString != null && !useBorderAsString.isEmpty()) {
            useBorder = Boolean.parseBoolean(useBorderAsString);
        } else {
            useBorder = true;
        }
        table.setUseBorder(useBorder);

        String useColumnSpacersAsString = entityElementClone.getAttributeValue("use-column-spacers");
        table.setUseColumnSpacers(useColumnSpacersAsString);

        String borderStyleAsString =
                entityElementClone.getAttributeValue("border-style");
        table.setBorderStyle(borderStyleAsString);

        // Lock state defaults to false when the attribute is absent.
        boolean isLocked = CJVSerializer.getAttributeValue(entityElementClone, "is-locked", false);
        table.setLocked(isLocked);

        // The table's historical location may need to be offset
        // according to its alignment
        int allignment = readInAlignment(entityElement);
        // compute the table's size before reading it
        table.getTable().calculateSize();
        // The size is recalculated from the rows just read so the offset below compares the real
        // width with the stored one.
        Dimension tableDimension = table.getSize();

        // offsetXLocation moves parentRegion in place, so the caller's rectangle also ends up at
        // the adjusted x.
        offsetXLocation(allignment, tableDimension, parentRegion);

        // Finally, set the location and alignment
        table.setLocation(parentRegion.x, parentRegion.y);
        // The location uses the already shifted parentRegion, so a centered or right-aligned table
        // keeps its visual anchor when its width changed.
        table.setHorizontalAlignment(allignment);

        return table;
    }


    /**
     * Write out a table control
     * @param parent
     * @param control the control
     * @return an xml element
     */
    @Override
    public Element serializeOut(Element parent, Control control, View incomingView,
                                OutSerializer serializer) {

        // incomingView must be a GraphicView and control a TableControl; the element is named
        // after the control's name.
        GraphicView view = (GraphicView) incomingView;
        TableControl tableControl = (TableControl)control;
        Element table = new Element(tableControl.getName(), CJVSerializer.XMLNS);

        TraitDirectorsDirector.serializeOutTraits(table, tableControl.getAssignedTraits());

        FlowControl[][] cells = tableControl.getTableCells();

        table.setAttribute("id", tableControl.getId());

        table.setAttribute(ROW_COUNT, Integer.toString(cells.length));

        // The column count is taken from the first row, so the table must have at least one row.
        table.setAttribute(COLUMN_COUNT, Integer.toString(cells[0].length));

        table.setAttribute("border-color", tableControl.getBorderColor());

        table.setAttribute("border-width", Integer.toString(tableControl.getBorderWidth()));

        table.setAttribute("use-border", Boolean.toString(tableControl.getUseBorder()));

        table.setAttribute("use-column-spacers", Boolean.toString(tableControl.getUseColumnSpacers()));

        table.setAttribute("border-style", tableControl.getBorderStyle());

        table.setAttribute("use-table-background", Boolean.toString(tableControl.useTableBackgroundColor()));

        // Background color and alpha are only written when enabled; on reading, the absent values
        // reach the setters as null.
        if (tableControl.useTableBackgroundColor()) {
            table.setAttribute("table-background-color", tableControl.getTableBackgroundColorAsString());
            table.setAttribute("table-background-alpha", tableControl.getTableBackgroundAlphaAsString());
        }

        table.setAttribute("is-locked", Boolean.toString(control.isLocked()));

        // The alignment is written on the parent element; a value other than 0, 1 or 2 writes
        // nothing, and reading then falls back to left (1).
        writeOutAlignment(parent, tableControl.getHorizontalAlignment());

        // Becomes true when any non-null cell has a border thickness above zero; together with the
        // table border width it selects the version reported below.
        boolean cellHasBorder = false;
        
        for (int row = 0; row < cells.length; row++) {

            Element rowElement = new Element(ROW, CJVSerializer.XMLNS);
            table.addContent(rowElement);

            
            //write row height
            int rowHeight = tableControl.getTable().getRowHeight(row);
            // Row ids join the table id, "r" and the index, e.g. table "t1", row 2 gives "t1r2".
            rowElement.setAttribute("id", generateUniqueIDForTableRow(tableControl, row));
            rowElement.setAttribute("height", Integer.toString(rowHeight));
            Traitable traitableRow = tableControl.getTable().getRow(row);
            TraitDirectorsDirector.serializeOutTraits(rowElement, traitableRow.getAssignedTraits());
            
            for (int column = 0; column < cells[row].length; column++) {
                
                FlowControl cell = cells[row][column];
                
                // createCellElement returns at once for a null cell, so null positions produce no
                // cell element and a row may hold fewer cells than columns.
                createCellElement(cell, tableControl, row, column, rowElement, view, serializer);
                
                if( cell == null ) {
                    // No cell at this position. Just keep going
                    continue;
                }

                FlowControlAttributes cellControlAttributes = cell.getAttributes();
                if (cellControlAttributes.getBorderThickness() > 0) {
                    cellHasBorder = true;
                }
            }
        }

        // A border on either any cell or the table itself requires the version with borders; only
        // when both are absent is the plain version used.
        if(cellHasBorder || tableControl.getBorderWidth() > 0) {
            // borders on cells or on the table need the version with borders
            version = new VersionHelper(TableControl.TABLE_CONTROL_CURRENT_VERSION_WITH_BORDERS,
                    TableControl.TABLE_CONTROL_MINIMUM_VERSION_REQUIRED);
        } else {
            version = new VersionHelper(TableControl.TABLE_CONTROL_CURRENT_VERSION,
                    TableControl.TABLE_CONTROL_MINIMUM_VERSION_REQUIRED);
        }
            
        // The chosen version pair is handed to the serializer, which collects version requirements
        // for the document.
        serializer.setVersionSupportingAllFeatures(version.getVersion());
        serializer.setMinimumRequiredVersion(version.getMinimumRequiredVersion());

        // always reset to the plain table control version afterwards
        version = new VersionHelper(TableControl.TABLE_CONTROL_CURRENT_VERSION,
                TableControl.TABLE_CONTROL_MINIMUM_VERSION_REQUIRED);
        
        return table;
    }

    private String generateUniqueIDForTableRow(TableControl table, int row) {
        return table.getId() + "r" + row;     //$NON-NLS-1$
    }

    /**
     * Codes are 0 for center, 1 for left and 2 for right; the attribute is set on the element
     * passed in, which is the table's parent.
     */
    private void writeOutAlignment(Element parentRegion, int horizontalAlignment) {
        switch(horizontalAlignment) {
            case 0:
                parentRegion.setAttribute(LAYOUT_CONSTRAINT, TOP_CENTER_ORIGIN);
                break;
            case 1:
                parentRegion.setAttribute(LAYOUT_CONSTRAINT, TOP_LEFT_ORIGIN);
                break;
            case 2:
                parentRegion.setAttribute(LAYOUT_CONSTRAINT, TOP_RIGHT_ORIGIN);
                break;
        }
    }

    /**
     * Writes one cell element into the row: alignment, wrapping, span, border, user minimum sizes,
     * background, id and then any content through the serializer.
     */
    private void createCellElement(FlowControl cell, TableControl tableControl, int row, int column, Element rowElement, View view, OutSerializer serializer) {

        if( cell == null ){
            return;
        }

        Element cellElement = new Element(CELL, CJVSerializer.XMLNS);
        rowElement.addContent(cellElement);

        // write the text location information
        cellElement.setAttribute(HORIZONTAL_ALIGNMENT,
                cell.getAttributes().getHorizontalAlignment().getName());
        cellElement.setAttribute(VERTICAL_ALIGNMENT,
                cell.getAttributes().getVerticalAlignment().getName());
        cellElement.setAttribute(WRAPPING, cell.getAttributes().getWrapping().getName());

        cellElement.setAttribute(COLUMN_SPAN, Integer.toString(cell.getColumnSpan()));

        FlowControlAttributes cellControlAttributes = cell.getAttributes();

        cellElement.setAttribute("use-border", Boolean.toString(cellControlAttributes.getUseBorder()));
        // Border color is written whenever it is set, even if the thickness is zero; reading only
        // looks at it when the thickness is above zero.
        if (cellControlAttributes.getBorderColor() != null) {
            cellElement.setAttribute("border-color", Style.convertColorToString(cellControlAttributes.getBorderColor()));
        }
        cellElement.setAttribute("border-width", Integer.toString(cellControlAttributes.getBorderThickness()));

        // writing minimum column sizes and/or minimum row sizes
        if(tableControl.getTable().getUserMinimumColumnWidth(column) > -1) {
            // Minimums are stored per column and per row but written on every cell in that column
            // or row; -1 means no user minimum and is not written.
            cellElement.setAttribute("minimum-width", String.valueOf(tableControl.getTable().getUserMinimumColumnWidth(column)));
        }

        if(tableControl.getTable().getUserMinimumRowHeight(row) > -1) {
            cellElement.setAttribute("minimum-height", String.valueOf(tableControl.getTable().getUserMinimumRowHeight(row)));
        }

        // The use-cell-background flag is always written, but color and alpha only when it is
        // true; readInSingleCell applies the flag only when a color is present.
        cellElement.setAttribute("use-cell-background", Boolean.toString(cellControlAttributes.getUseBackgroundColor()));
        Color color = cellControlAttributes.getBackgroundColor();

        if( cellControlAttributes.getUseBackgroundColor() ){
            cellElement.setAttribute("color", Style.convertColorToString(color));
            cellElement.setAttribute("color-alpha", Integer.toString(cellControlAttributes.getBackgroundAlpha()));
        }
        
        // Cell ids join table id, row and column, e.g. "t1", row 2, column 3 gives "t1r2c3".
        String id = generateUniqueIDForTableCell(tableControl, row, column);
        cellElement.setAttribute("id", id);

        // if there's no content don't write anything else
        if (!cell.hasContent()) {
            return;
        }

        // If content exists, serialize it.
        serializer.writeOutEntity(cellElement, cell, view);
    }

    private String generateUniqueIDForTableCell(TableControl table, int row, int column) {
        return table.getId() + "r" + row + "c" + column;      //$NON-NLS-1$
    }

    /**
     * Builds each table row in document order and collects user minimum sizes, -1 meaning none,
     * applying them only after every cell has been read.
     */
    private void readInRows(Element controlElement, TableControl table,
                            View view, Rectangle parentRegion,
                            InSerializer serializer) {
        List rows = controlElement.getChildren(ROW, CJVSerializer.XMLNS);
        
        // Arrays are sized from the counts set in serializeIn, so a minimum size on a cell whose
        // row or column index reaches that count throws ArrayIndexOutOfBoundsException.
        int[] userMinHeights = new int[table.getTable().getRowCount()];
        Arrays.fill(userMinHeights, -1);
        
        int[] userMinWidths = new int[table.getTable().getColumnCount()];
        Arrays.fill(userMinWidths, -1);
        
        for(int rowIndex=0; rowIndex < rows.size(); rowIndex++) {
            Element rowElement = (Element)rows.get(rowIndex);
            Trait[] traits = TraitDirectorsDirector.serializeInTraits(
                rowElement, view);
            // The nth row element's traits go to the table row at index n, so the number of row
            // elements must not exceed the table's row count.
            Traitable traitable = table.getTable().getRow(rowIndex);
            traitable.setAssignedTraits(traits);
            readInAllCells(rowIndex, rowElement, table, view, parentRegion,
                    serializer, userMinWidths, userMinHeights);
        }
      
        // Applied after all rows so that every cell can contribute; when several cells of one
        // column carry a minimum width, the last one read wins.
        table.getTable().setColumnsMinimumWidths(userMinWidths);
        table.getTable().setRowsMinimumHeights(userMinHeights);
        
    }

    /**
     * The column index starts at 0 and advances by each cell's span, e.g. spans 2 and 1 place
     * cells at columns 0 and 2.
     */
    private void readInAllCells(int rowIndex, Element rowElement,
                    TableControl table, View view,
                    Rectangle parentRegion, InSerializer serializer, int[] userMinWidths, int[] userMinHeights) {
        Iterator iterator = rowElement.getChildren(CELL, CJVSerializer.XMLNS).iterator();
        int columnIndex = 0;
        while(iterator.hasNext()) {
            Element cellElement = (Element) iterator.next();
            FlowControl cell = readInSingleCell(cellElement, rowIndex, columnIndex, table, view,
                    parentRegion, serializer, userMinWidths, userMinHeights);
            columnIndex += cell.getColumnSpan();
        }
    }

    private FlowControl readInSingleCell(Element cellElement, int rowIndex, int columnIndex, TableControl table, View view, Rectangle parentRegion,
                                         InSerializer serializer, int[] userMinWidths, int[] userMinHeights) {

        // Column span defaults to 1 when the attribute is absent or empty; a non-numeric value
        // throws NumberFormatException.
        int columnSpan = 1;
        String columnSpanText = cellElement.getAttributeValue(COLUMN_SPAN);
        if(columnSpanText != null && !columnSpanText.equals("")) { //$NON-NLS-1$
            columnSpan = Integer.parseInt(columnSpanText);
        }

        // Content is read into the new cell before its attributes, which are built on a copy and
        // set back with setAttributes only at the end.
        FlowControl cell = table.addCell(rowIndex, columnIndex, columnSpan);
        setCellControl(table, cell, cellElement, view, parentRegion, serializer);
        FlowControlAttributes cellsAttributes = cell.getAttributes().copy();
        // Alignment and wrapping are looked up by the names that createCellElement writes.
        FlowControlAttributes.VerticalAlignment verticalAlignment =
                FlowControlAttributes.VerticalAlignment.getVerticalAlignment(
                        cellElement.getAttributeValue(VERTICAL_ALIGNMENT));
        FlowControlAttributes.HorizontalAlignment horizontalAlignment =
                FlowControlAttributes.HorizontalAlignment.getHorizontalAlignment(
                        cellElement.getAttributeValue(HORIZONTAL_ALIGNMENT));
        FlowControlAttributes.Wrapping wrapping =
                FlowControlAttributes.Wrapping.getWrapping(
                        cellElement.getAttributeValue(WRAPPING));
        cellsAttributes.setHorizontalAlignment(horizontalAlignment);
        cellsAttributes.setVerticalAlignment(verticalAlignment);
        cellsAttributes.setWrapping(wrapping);

        String borderWidth = cellElement.getAttributeValue("border-width");
        int width;
        // A missing or non-numeric border width falls back to 0, since parseInt(null) also throws
        // NumberFormatException.
        try {
            width = Integer.parseInt(borderWidth);
        }catch (NumberFormatException e) {
            width = 0;
        }
        cellsAttributes.setBorderThickness(width);

        // With no use-border attribute, a positive width turns the border on (e.g. width 2 gives
        // true); with width 0, parseBoolean(null) gives false.
        final String useBorderAsString = cellElement.getAttributeValue("use-border");
        // if this attribute doesn't exist and the border thickness is greater than zero,
        // the border is turned on
        if( (useBorderAsString == null  || useBorderAsString.isEmpty()) && width > 0){
            cellsAttributes.setUseBorder( true );
        } else {
            cellsAttributes.setUseBorder( Boolean.parseBoolean(useBorderAsString) );
        }

        // Border color is only read when the thickness is positive, so a color stored for a
        // zero-width border is dropped.
        if(cellsAttributes.getBorderThickness() > 0) {
            String borderColor = cellElement.getAttributeValue("border-color");
            cellsAttributes.setBorderColor(Style.convertStringToColor(borderColor));
        }

        // Setting both the minimum width and minimum height here as this is where it's easiest to do from
        // within the context of the cell
        String minimumWidth = cellElement.getAttributeValue("minimum-width");
        // Present minimum sizes are parsed with no fallback and fill the entries for this cell's
        // column and row.
        if( minimumWidth != null ) {
            userMinWidths[columnIndex] = Integer.parseInt(minimumWidth);
        }

        String minimumHeight = cellElement.getAttributeValue("minimum-height");
        if( minimumHeight != null ) {
            userMinHeights[rowIndex] = Integer.parseInt(minimumHeight);
        }

        String colorAsString = cellElement.getAttributeValue("color");
        Color color = Style.convertStringToColor(colorAsString);

        // Background settings change only when a color was read; otherwise the copied attributes
        // keep the cell's existing background. A present color with no use-cell-background flag
        // turns the background on.
        if( color != null ){
            boolean useCellBackground;

            String useCellBackgroundAsString = cellElement.getAttributeValue("use-cell-background");
            if( useCellBackgroundAsString != null && !useCellBackgroundAsString.isEmpty() ){
                useCellBackground = Boolean.parseBoolean( useCellBackgroundAsString );
            } else {
                // default to true if we don't know what the user wants
                useCellBackground = true;
            }
            cellsAttributes.setUseBackgroundColor(useCellBackground);
            cellsAttributes.setBackgroundColor(color);
        }

        //resets the attributes once they're all read in
        cell.setAttributes(cellsAttributes);

        return cell;
    }
    


    
    /**
     * Reads only the first child element of the cell: a flow layout is read into the cell itself,
     * and any other element is read as a control and added at point (0, 0).
     */
    private void setCellControl(TableControl table, FlowControl cell,
                                Element cellElement, View view,
                                Rectangle parentRegion,
                                InSerializer serializer) {

        if(cellElement.getChildren().size() == 0) {
            return;
        }
        List cellContent = cellElement.getChildren();
        Element cellContents = (Element)cellContent.get(0);

        // A fresh rectangle replaces the parameter, so reading nested content never moves the
        // table's own region.
        parentRegion = new Rectangle();

        if("flow-layout".equalsIgnoreCase(cellContents.getName())) { //$NON-NLS-1$
            // ignore return value, the flow layout is read into the cell itself
            serializer.readInControl(cellContents, cell, view, parentRegion, false);
        } else  {
            Control control = serializer.readInControl(cellContents, view, parentRegion, true);
            cell.addControl(control, new Point());
        }
    }

    // 0 is center, 1 is left, 2 is right
    private int readInAlignment(Element table) {
        // Must be given the original element, not the clone, and it must have an element parent. A
        // missing or unknown constraint reads as left.
        Element region = (Element) (Object) table.getParent();

        String value = region.getAttributeValue(LAYOUT_CONSTRAINT);
        if(TOP_CENTER_ORIGIN.equals(value)) {
            return 0;
        } else if(TOP_RIGHT_ORIGIN.equals(value)) {
            return 2;
        } else  {
            return 1;
        }
    }

    /**
     * Shifts x only when the real width differs from the stored one. Center adds half the
     * difference, right adds all of it, and left adds nothing. For example, a stored width of 300
     * with a real width of 240 adds 30 for center and 60 for right; a wider real table gives a
     * negative shift.
     */
    private void offsetXLocation(int allignment, Dimension realTableDimension, Rectangle historicalTableRectangle) {
        int offsetX = 0;

        if( realTableDimension.width != historicalTableRectangle.width ) {
            switch(allignment) {
                case 0:
                    offsetX = (historicalTableRectangle.width - realTableDimension.width) / 2;
                    break;
                case 2:
                    offsetX = historicalTableRectangle.width - realTableDimension.width;
                    break;
                default:
                    break;
            }
        }
        historicalTableRectangle.setLocation(historicalTableRectangle.x + offsetX, historicalTableRectangle.y);
    }

}
