/*
 * Holds one table row as an ordered list of cells plus an optional conditional key, and builds
 * rows either from a cell count or from the column widths of another row. Every row built here is
 * 25 units tall: each cell's top is the row index times 25, and its left comes from a fixed 160
 * step or from running widths. List operations pass straight through to the cell list, and
 * equality and hashing use both the cells and the key. A key that ConditionalLibrarian treats as
 * none is stored as null, so fetchUsingConditional then reports false.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.table;

import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalKey;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ConditionalUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@JsonPropertyOrder({"conditionalKey", "cells"})
public class TableRow implements ConditionalUser, Iterable<TableCell> {

	// Position in this list is the column order; getCells returns this live list and setCells
	// swaps it in as given.
	private List<TableCell> cells = new ArrayList<TableCell>();
	// Serialized flattened into the row's JSON with a "ck." prefix; null means the row has no
	// conditional.
	@JsonUnwrapped(prefix = "ck.")
	private ConditionalKey conditionalKey;

	// Leaves the row empty; copy starts from this and adds cells.
	public TableRow() {}

	// Example: rowIndex 2 with 3 cells gives 160x25 cells at top 50 and lefts 0, 160 and 320.
	public TableRow(int rowIndex, int cellsPerRow) {
		for (int columnIndex = 0; columnIndex < cellsPerRow; columnIndex++) {
			Location cellLocation = new Location(rowIndex * 25, columnIndex * 160);
			insertCellWithoutRepositioning(columnIndex, cellLocation, 160, 25);
		}
	}

	// Only the prototype's widths are used; height stays 25, and its key is not carried over.
	// Example: widths 100 and 60 at row 3 give top 75 with lefts 0 and 100.
	public TableRow(int atRowPosition, TableRow prototypeRow) {
		int xPosition = 0;
		for (int columnIndex = 0; columnIndex < prototypeRow.size(); columnIndex++) {
			TableCell prototypeCell = prototypeRow.get(columnIndex);
			Location cellLocation = new Location(atRowPosition * 25, xPosition);
			xPosition += prototypeCell.getWidth();
			insertCellWithoutRepositioning(columnIndex, cellLocation, prototypeCell.getWidth(), 25);
		}
	}

	// The location is rebuilt so the new cell does not share the caller's object; inserting shifts
	// later cells in the list without moving their locations.
	public void insertCellWithoutRepositioning(int atColumnPosition, Location location, int width, int height) {
		Location cellLocation = new Location(location.getTop(), location.getLeft());
		Size cellSize = new Size(width, height);
		add(atColumnPosition, new TableCell(cellLocation, cellSize));
	}

	public List<TableCell> getCells() {
		return cells;
	}

	public void setCells(List<TableCell> cells) {
		this.cells = cells;
	}

	// Taken from the first cell alone, so an empty row reports 0; ignored for JSON.
	@JsonIgnore
	public int getHeight() {
		if(!isEmpty())
			return get(0).getSize().getHeight();
		else
			return 0;
	}

	public int numberOfColumns() {
		return size();
	}

	public void selectCells(boolean select) {
		for (TableCell cell : cells) {
			cell.setSelected(select);
		}
	}

	@Override
	public void setConditionalKey(ConditionalKey conditionalKey) {
		// Normalizes the none key to null so fetchUsingConditional can simply test for null.
		if (ConditionalLibrarian.isNoneConditional(conditionalKey))
			this.conditionalKey = null;
		else
			this.conditionalKey = conditionalKey;
	}

	@Override
	public ConditionalKey getConditionalKey() {
		return conditionalKey;
	}

	@Override
	public boolean fetchUsingConditional() {
		return conditionalKey != null;
	}

	@Override
	public ResourceCopier fetchResourceCopier() {
		return new ConditionalUserCopier(this);
	}

	public TableCell get(int index) {
		return cells.get(index);
	}

	public int size() {
		return cells.size();
	}

	public Boolean isEmpty() {
		return cells.isEmpty();
	}

	public void add(TableCell cell) {
		cells.add(cell);
	}

	public void add(int index, TableCell cell) {
		cells.add(index, cell);
	}

	public void remove(TableCell cell) {
		cells.remove(cell);
	}

	@Override
	public Iterator<TableCell> iterator() {
		return cells.iterator();
	}

	// Cells are copied one by one, while the same key object is passed through setConditionalKey.
	public TableRow copy() {
		TableRow copy = new TableRow();
		for (TableCell cell : cells)
			copy.add(cell.copy());
		copy.setConditionalKey(conditionalKey);
		return copy;
	}

	@Override
	public boolean equals(Object that) {
		if (that instanceof TableRow) {
			TableRow other = (TableRow) that;
			EqualsBuilder builder = new EqualsBuilder();
			builder.append(this.cells, other.cells);
			builder.append(this.conditionalKey, other.conditionalKey);
			return builder.isEquals();
		}
		return false;
	}

	@Override
	public int hashCode() {
		HashCodeBuilder builder = new HashCodeBuilder();
		builder.append(cells);
		builder.append(conditionalKey);
		return builder.toHashCode();
	}

	@Override
	public String toString() {
		return cells.toString();
	}

	public void reAlignControls() {
		// Asks each cell to align its control.
		getCells().forEach(c->c.alignControl());
		
	}

}
