/*
 * Keeps one row as a map from column to cell, insertion-ordered when built from just an owner, and
 * starts as a Data row. Lookups by Column check membership with the owner, and lookups by name go
 * through the owner's findColumn. Typed getters given a default return it when the column is
 * rejected or the cell is missing; those without a default throw ColumnNotFoundException.
 */
package com.callazo.green.datatable.engine;

import com.callazo.green.datatable.util.ValueConversionException;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class InternalRow implements Row {
    protected Map<Column, Cell> cells;
    private ColumnOwner columnOwner;
    private RowType rowType;

    public InternalRow(Map<Column, Cell> cells, ColumnOwner columnOwner) {
        this.cells = cells;
        this.columnOwner = columnOwner;
        this.rowType = RowType.Data;
    }

    public InternalRow(ColumnOwner columnOwner) {
        this(new LinkedHashMap<Column, Cell>(), columnOwner);
    }

    public Cell getCell(@NotNull Column column) throws ColumnNotFoundException {

        // Throws before touching the map, so a column the owner does not hold fails even if this
        // row happens to store a cell for it.
        assertColumn(column);

        return cells.get(column);
    }

    public boolean hasCell(@NotNull Column column)
    {
        // Unlike getCell, this does not ask the owner; it reports true only when the map has a
        // non-null cell for the column.
        return cells.get(column) != null;
    }

    @NotNull
    @JsonIgnore
    public Collection<Cell> getCells() {
        return Collections.unmodifiableCollection(cells.values());
    }

    @Override
    @NotNull
    public Map<String, Cell> getCellMap() {
        // Builds a new ordered copy keyed by reference name; two columns sharing a reference name
        // end up as one entry, the later one winning.
        Map<String, Cell> newMap = new LinkedHashMap<>();
        for(Map.Entry<Column,Cell> entry:cells.entrySet())
        {
            Column column = entry.getKey();
            newMap.put(column.getReferenceName(), cells.get(column));
        }
        return newMap;
    }

    public Cell getCell(@NotNull String name) throws ColumnNotFoundException {
        return getCell(columnOwner.findColumn(name));
    }

    public <T> T getCellValueAsType(@NotNull Column column, @NotNull Class<T> classOfValue, T defVal) {
        try {
            Cell cell = getCell(column);
            if (cell == null) {
                return defVal;
            }
            return (T) cell.getCellValueAsType(classOfValue, defVal);
        } catch (ColumnNotFoundException e) {
            return defVal;
        }
    }

    public <T> T getCellValueAsType(@NotNull String columnReferenceName, @NotNull Class<T> classOfValue, T defVal) {
        try {
            Column col = columnOwner.findColumn(columnReferenceName);
            Cell cell = getCell(col);
            if (cell == null) {
                return defVal;
            }
            return (T) cell.getCellValueAsType(classOfValue, defVal);
        } catch (ColumnNotFoundException e) {
            return defVal;
        }
    }

    public <T> T getCellValueAsType(@NotNull String columnReferenceName, @NotNull Class<T> classOfValue) throws ColumnNotFoundException, ValueConversionException
    {
        Cell cell = getCell(columnReferenceName);
        // A known column with no cell in this row is also reported as ColumnNotFoundException, so
        // by type it cannot be told apart from an unknown name.
        if (cell == null) {
            throw new ColumnNotFoundException("No cell in row for column " + columnReferenceName);
        }
        return (T) cell.getCellValueAsType(classOfValue);
    }

    public <T> T getCellValueAsType(@NotNull Column column, @NotNull Class<T> classOfValue) throws ColumnNotFoundException, ValueConversionException {
        Cell cell = getCell(column);
        if (cell == null) {
            throw new ColumnNotFoundException("No cell in row for column " + column);
        }
        return (T) cell.getCellValueAsType(classOfValue);
    }

    private void assertColumn(Column column) throws ColumnNotFoundException {
        if (!columnOwner.hasColumn(column)) {
            throw new ColumnNotFoundException("Column not in engine " + column);
        }
    }

    public void removeColumn(Column column)
    {
        // Only drops this row's cell and leaves the owner unchanged, so if the owner still holds
        // the column, getCell for it then returns null rather than throwing.
        cells.remove(column);
    }

    @NotNull
    public RowType getRowType() {
        return rowType;
    }

    public void setRowType(RowType newType)
    {
        rowType = newType;
    }

}
