/*
 * Builds one row as a map from column to cell, using the row storage inherited from the internal
 * row type. Cells are added as raw values, links, ready-made cells, or cells made by a column
 * generator looked up in the registry. Each add replaces any earlier cell for the same column. The
 * table builder completes deferred cells in two passes: resolveRow for every row in a chunk, then
 * evaluateRow after the deferred values are fetched. A row can be flagged as removed so the
 * builder drops it.
 */
package com.callazo.green.datatable.builder;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.datatable.engine.Cell;
import com.callazo.green.datatable.engine.CellState;
import com.callazo.green.datatable.engine.Column;
import com.callazo.green.datatable.engine.ColumnOwner;
import com.callazo.green.datatable.engine.DeferredCell;
import com.callazo.green.datatable.engine.InternalCell;
import com.callazo.green.datatable.engine.InternalRow;
import com.callazo.green.datatable.engine.LocationCell;
import com.callazo.green.datatable.engine.Row;
import com.callazo.green.datatable.generators.ColumnGenerator;
import com.callazo.green.datatable.generators.ColumnGeneratorDefinition;
import com.callazo.green.datatable.registry.DataTableRegistry;
import com.callazo.green.datatable.registry.ExecutionContext;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RowBuilderImpl extends InternalRow implements RowBuilder {
    /**
     * Set by removeRow and never cleared; the table builder checks it after visiting a row and
     * when building.
     */
    private boolean removeRow;

    public RowBuilderImpl(Map<Column, Cell> cells, ColumnOwner columnOwner) {
        super(cells, columnOwner);
    }

    public boolean isRemoved() {
        return removeRow;
    }

    public void removeRow() {
       removeRow = true;
    }

    //Add cell with a by using Java Value Object
    @Override
    @NotNull
    public RowBuilder addCellByValue(@NotNull Column column, @Nullable Object rawValue) {
        addCellByValueAndState(column, rawValue, CellState.Valid, null);
        return this;
    }

    //Add cell with a by using Java Value Object and a Cell State
    @NotNull
    public RowBuilder addCellByValueAndState(@NotNull Column column, @Nullable Object rawValue , @NotNull CellState cellState, @Nullable String errorReason) {
         // a location value is stored as a location cell
        if (rawValue instanceof Location) {
            cells.put(column, new LocationCell((Location) rawValue, cellState, errorReason));
        } else {
            // Any other value, including null, is wrapped in a generic cell that carries the given
            // state and error reason.
            cells.put(column, new InternalCell<>(rawValue, cellState, errorReason));
        }
        return this;
    }

    @NotNull
    public RowBuilder addCellByLink(@NotNull Column column, @Nullable String displayName, @NotNull Location targetLocation) {
        // The link text becomes the cell's value, with Valid state and no error; the target
        // location is attached afterwards.
        InternalCell<String> newCell = new InternalCell<>(displayName, CellState.Valid, null);
        newCell.setLinkLocation(targetLocation);
        cells.put(column, newCell);
        return this;
    }

    //Add an existing cell
    @Override
    @NotNull
    public RowBuilder addCell(@NotNull Column column, @NotNull Cell cell) {
        cells.put(column, cell);
        return this;
    }

    //Add cell with a by using Generator Reference
    @NotNull
    public RowBuilder addCellByReference(@NotNull Column column, @NotNull String cellDefRef, @NotNull Map<String, ? extends Object> configurationValues) throws Exception {
        //Get column generator def from registry
        DataTableRegistry dataTableRegistry = DataTableRegistry.create();
        // The definition is looked up by reference name, its serializer rebuilds a generator from
        // the configuration map, and that generator is asked for a single cell.
        ColumnGeneratorDefinition columnGeneratorDefinition = dataTableRegistry.getColumnGeneratorDefinition(cellDefRef);
        //Deserialize column generator
        ColumnGenerator columnGenerator = (ColumnGenerator) columnGeneratorDefinition.getSerializer().read(configurationValues);

        //Add cell using column generator
        return this.addCell(column, columnGenerator.createCell());
    }

    //Resolve all the deferred cells in the row.
    public void resolveRow(@NotNull ExecutionContext context) {
        for (Cell cell : cells.values()) {
            // Only deferred cells are touched. Each one receives this row and the context, so it
            // can use the row's other cells before the deferred values are fetched.
            if (cell instanceof DeferredCell) {
                ((DeferredCell) cell).resolve(this, context);
            }
        }
    }

    //Evaluate all the deferred cells in the row.
    public void evaluateRow(@NotNull ExecutionContext context) {
        for (Cell cell : cells.values()) {
            // Runs after the table builder has fetched the deferred values, so evaluation can use
            // what resolve requested.
            if (cell instanceof DeferredCell) {
                ((DeferredCell) cell).evaluate();
            }
        }
    }

    public Row createRow(ColumnOwner newColumnOwner) {
        // The new row takes the current cell map and row type but is owned by the given column
        // owner; build passes the target table here.
        InternalRow newRow = new InternalRow(cells, newColumnOwner);
        newRow.setRowType(getRowType());
        return newRow;
    }
}
