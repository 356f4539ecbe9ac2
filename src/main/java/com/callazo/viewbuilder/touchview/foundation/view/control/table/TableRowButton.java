/*
 * Row-header button bound to one TableRow, with a rectangle for painting and a selected flag. The
 * rectangle is inset by one unit: column width 30 and row height 25 give (1, y, 28, 24). Equality
 * and hashing use only the row, so buttons for the same row match whatever their position or
 * selection.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.table;

import java.awt.Rectangle;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class TableRowButton implements TableButton {

	private TableRow row;
	private Rectangle rectangle;
	private boolean selected;

	public TableRowButton(TableRow row, int verticalPosition, int buttonColumnWidth, boolean selected) {
		this.row = row;
		// Height is read from the row now and not updated when cells change; an empty row gives
		// -1.
		rectangle = new Rectangle(1, verticalPosition, buttonColumnWidth - 2, row.getHeight() - 1);
		this.selected = selected;
	}	

	public TableRow getRow() {
		return row;
	}

	public Rectangle getRectangle() {
		// Returns the live rectangle, which setHeight and setVerticalPosition change in place.
		return rectangle;
	}

	public void setHeight(int height) {
		rectangle.height = height;
	}

	public void setVerticalPosition(int verticalPosition) {
		rectangle.y = verticalPosition;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public boolean isRowButton() {
		return true;
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public boolean equals(Object that) {
		if (that instanceof TableRowButton) {
			TableRowButton other = (TableRowButton) that;
			EqualsBuilder builder = new EqualsBuilder();
			builder.append(this.row, other.row);
			return builder.isEquals();
		}
		return false;
	}

	@Override
	public int hashCode() {
		HashCodeBuilder builder = new HashCodeBuilder();
		builder.append(row);
		return builder.toHashCode();
	}

	@Override
	public String toString() {
		String toString = "Table Column Button [Row: " + row;
		toString += "Rectangle: " + rectangle;
		toString += "Selected: " + selected;
		return toString;
	}

}
