/*
 * Describes the header button above one table column: its column index, a drawn rectangle and a
 * selection flag. The rectangle starts one pixel below the top and is narrower and shorter than
 * the column slot, and a further inset copy serves for hit tests. Equality and hashing use the
 * column index only.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.table;

import java.awt.Rectangle;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class TableColumnButton implements TableButton {

    private int column;
    private Rectangle rectangle;
    private boolean selected;

    /**
     * Example: a column at x 40, width 160, with button row 25 gives Rectangle(40, 1, 159, 23).
     */
    public TableColumnButton(int column, int horizontalPosition, int columnWidth, int buttonRowHeight, boolean selected) {
        this.column = column;
        this.rectangle = new Rectangle(horizontalPosition,
                                     1,
                                     (columnWidth - 1),
                                     (buttonRowHeight - 2));
        this.selected = selected;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public Rectangle getRectangle() {
        return rectangle;
    }

    /**
     * New rectangle shifted one pixel right and down and one pixel smaller, so the bottom-right
     * corner stays put.
     */
    public Rectangle getClickRectangle() {
        return new Rectangle(rectangle.x + 1, rectangle.y + 1, rectangle.width - 1, rectangle.height - 1);
    }

    public void setRectangle(Rectangle rectangle) {
        this.rectangle = rectangle;
    }

    public void setHorizontalPosition(int horizontalPosition) {
        // Changes the held rectangle in place; anyone holding the result of getRectangle sees it.
        rectangle.x = horizontalPosition;
    }

    public void setWidth(int width) {
        rectangle.width = width;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isRowButton() {
        return false;
    }

    @Override
    public boolean equals(Object that) {
        // Two buttons for the same column are equal regardless of position or selection.
        if (that instanceof TableColumnButton) {
            TableColumnButton other = (TableColumnButton)that;
            EqualsBuilder builder = new EqualsBuilder();
            builder.append(column, other.column);
            return builder.isEquals();
        } else {
            return false;
        }
    }

    @Override public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(column);
        return builder.toHashCode();
    }

    @Override
    public String toString() {
        String toString = "Table Column Button" +
                " [Column: " + column +
                "Rectangle: " + rectangle +
                "Selected: " + selected;
        return toString;
    }
}
