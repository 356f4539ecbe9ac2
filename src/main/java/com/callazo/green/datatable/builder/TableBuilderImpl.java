/*
 * Collects column definitions and row builders, then turns them into a finished table. Columns
 * need unique reference names and are capped by a column limit. Rows are capped by a row limit
 * taken from the execution context or a default. A shared current_row number variable in the
 * context tracks the row being added, visited or processed. build turns the kept row builders into
 * rows owned by the table, then resolves and evaluates deferred cells in chunks, fetching deferred
 * values once per chunk between the two passes. The builder is also the column owner for its rows.
 */
package com.callazo.green.datatable.builder;

import com.callazo.green.addonsupport.access.DeferredAspectManager;
import com.callazo.green.addonsupport.access.value.FieldCommException;
import com.callazo.green.datatable.engine.Cell;
import com.callazo.green.datatable.engine.CellRenderer;
import com.callazo.green.datatable.engine.Column;
import com.callazo.green.datatable.engine.ColumnNotFoundException;
import com.callazo.green.datatable.engine.ColumnOwner;
import com.callazo.green.datatable.engine.InternalColumn;
import com.callazo.green.datatable.engine.InternalRow;
import com.callazo.green.datatable.engine.InternalTable;
import com.callazo.green.datatable.engine.RenderingCondition;
import com.callazo.green.datatable.engine.Row;
import com.callazo.green.datatable.engine.Table;
import com.callazo.green.datatable.engine.TableException;
import com.callazo.green.datatable.engine.TableOutput;
import com.callazo.green.datatable.engine.TableOutputImpl;
import com.callazo.green.datatable.registry.DataTableRegistryFactory;
import com.callazo.green.datatable.registry.ExecutionContext;
import com.callazo.green.datatable.variable.TableVariable;
import com.callazo.green.datatable.variable.VariableType;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class TableBuilderImpl implements TableBuilder, ColumnOwner {

    /**
     * The table instance that build fills in and returns; every built row is created with it as
     * its column owner.
     */
    @NotNull
    private InternalTable table;
    @NotNull
    private List<RowBuilderImpl> rows;
    @NotNull
    private List<Column> columns;
    @NotNull
    private ExecutionContext executionContext;
    @NotNull
    private String displayName;
    @NotNull
    private TableOutput tableOutput;

    /**
     * Static defaults read from the registry factory; each builder copies them in its constructor,
     * so changing them affects only builders created afterwards.
     */
    public static int defaultMaxRows = DataTableRegistryFactory.DEFAULT_MAX_ROWS;
    public static int defaultMaxRowsVarLimit = DataTableRegistryFactory.DEFAULT_MAX_ROWS_VAR_LIMIT;
    public static int defaultMaxColumns = DataTableRegistryFactory.DEFAULT_MAX_COLUMNS;
    public static int defaultDeferredRowSize = DataTableRegistryFactory.DEFAULT_DEFERRED_ROW_SIZE;

    private int maxRows;
    private int maxColumns;
    private int deferredRowSize;
    private boolean maxRowsOverridden = false;
    /**
     * The context's current_row variable, set to a 1-based row number while rows are added,
     * visited and processed.
     */
    private TableVariable currentRowVar;

    public TableBuilderImpl(@NotNull InternalTable table, @NotNull List<RowBuilderImpl> rows, @NotNull List<Column> columns, @NotNull ExecutionContext executionContext) {
        this.table = table;
        this.columns = columns;
        this.rows = rows;
        this.executionContext = executionContext;

        //Use the context's row limit, capped at defaultMaxRowsVarLimit, when one is given.
        if (executionContext.getMaxRows() == null) {
            maxRows = defaultMaxRows;
        } else {
            maxRows = executionContext.getMaxRows();
            if(maxRows > defaultMaxRowsVarLimit) {
                maxRows = defaultMaxRowsVarLimit;
            }
            // Any limit given by the context marks the limit as overridden, which suppresses the
            // row-limit warning; a context value above defaultMaxRowsVarLimit is lowered to that
            // limit.
            maxRowsOverridden = true;
        }

        maxColumns = defaultMaxColumns;
        deferredRowSize = defaultDeferredRowSize;
        displayName = "Unknown";
        tableOutput = new TableOutputImpl();
        // Must run after executionContext is assigned, because the variable is registered through
        // that field.
        getOrCreateCurrentRowVar(executionContext);
    }

    private void getOrCreateCurrentRowVar(@NotNull ExecutionContext executionContext) {
        currentRowVar = executionContext.getTableVariable("current_row");
        // An existing current_row is reused only if it is a Number; otherwise a new Number
        // variable replaces it.
        if (currentRowVar == null || currentRowVar.getType() != VariableType.Number) {
            currentRowVar = new TableVariable("current_row", VariableType.Number);
            try {
                // A registration failure is swallowed, and the builder keeps using its own
                // variable either way.
                this.executionContext.addTableVariable(currentRowVar);
            } catch (TableException e) {
                // ignored
            }
        }
        // Reset to 0 before any row is added.
        currentRowVar.setValue(0);

    }

    @NotNull
    public List<Column> getColumns() {
      // Read-only view backed by the live column list, so it reflects later definitions and
      // removals.
      return Collections.unmodifiableList(columns);
    }

    //Add column
    @Override
    @NotNull
    public Column defineColumn(@NotNull String referenceName, @NotNull String displayName, @NotNull RenderingCondition rendering, CellRenderer cellRenderer) throws TableException {
        // The duplicate check runs first, so a repeated name reports the uniqueness error even
        // when the column limit is already reached.
        if (getColumnById(referenceName) == null) {
            // With maxColumns 3 and three columns defined, any fourth new name throws.
            if(columns.size() >= maxColumns) {
                throw new TableException("Exceeded max column count of " + maxColumns);
            }
            InternalColumn column = new InternalColumn(referenceName, displayName, rendering);
            column.setCellRenderer(cellRenderer);
            columns.add(column);
            return column;
        }  else {
            throw new TableException("Column ids must be unique. Found multiple columns with id '" + referenceName + "'.");
        }
    }

    @NotNull
    public TableBuilder setMaxRows(int maxRows){
        // Changes only the limit, not the overridden flag, so the warning behaviour set by the
        // constructor stays unless setMaxRowsOverridden is also called.
        this.maxRows = maxRows;
        return this;
    }

    public int getMaxRows(){
        return this.maxRows;
    }

    @NotNull
    public TableBuilder setMaxRowsOverridden(boolean overrideFlag){
        this.maxRowsOverridden = overrideFlag;
        return this;
    }

    public boolean isMaxRowsOverridden(){
        return this.maxRowsOverridden;
    }

    public boolean isMaxRowsReached(){
        // True only when the stored row count equals the limit exactly.
        return this.rows.size() == this.maxRows;
    }

    public void addMaxRowsWarning(ExecutionContext context){
        // The context argument is not used; the warning goes to the builder's own context, and
        // only when the limit was not overridden.
        if(!maxRowsOverridden) {
            executionContext.addWarning("Report exceeds " + maxRows + " row limit.");
        }
    }

    @NotNull
    public TableBuilder removeColumn(@NotNull Column column) {
        // Drops the definition and then the column's cell from every stored row, so no row keeps a
        // cell for a column the builder no longer has.
        columns.remove(column);
        removeColumnFromRows(column);
        return this;
    }

    @NotNull
    public TableBuilder copyColumns(@NotNull Table table) throws TableException {
        // Display names are taken in the operator's locale, and each copy goes through
        // defineColumn, so an existing name or the column limit raises TableException.
        Locale locale = executionContext.getOperator().getLocale();
        // Copy the column definitions from another table to this table.
        for (Column column : table.getColumns()) {
           defineColumn(column.getReferenceName(), column.getDisplayName(locale), column.getRenderingCondition(), column.getCellRenderer());
        }
        return this;
    }

    @NotNull
    public TableBuilder copyRow(@NotNull Row row) throws TableException {
        //Copy a row from another table to this table bypassing the max row limit
        RowBuilder rowBuilder = this.addRowIgnoreRowLimit();
        ((RowBuilderImpl)rowBuilder).setRowType(row.getRowType());
        // Cells are matched to this builder's columns by reference name; null cells are skipped
        // and an unknown name throws TableException.
        Map<String, Cell> cellMap = row.getCellMap();
        for (Map.Entry<String, Cell> entry : cellMap.entrySet()) {
            addCell(this, rowBuilder, entry);
        }
        return this;
    }

    @NotNull
    public TableBuilder copyRows(@NotNull Table table) throws TableException {
        //Copy rows from another table to this table
        for (Row row : table.getRows()) {
            // Every row is copied even past maxRows, because copyRow ignores the row limit.
            copyRow(row);
        }
        return this;
    }

    private void addCell(@NotNull TableBuilder tableBuilder, RowBuilder rowBuilder, Map.Entry<String, Cell> entry) throws TableException {
        Cell cell = entry.getValue();
        if (cell != null) {
            String columnName = entry.getKey();
            Column column;
            try {
                // A ColumnNotFoundException from the lookup is rethrown as a TableException that
                // names the column.
                column = tableBuilder.findColumn(columnName);
                rowBuilder.addCell(column, cell);
            } catch (ColumnNotFoundException e) {
                throw new TableException("Invalid table configuration. Attempt to get existing column '" + columnName + "' failed.");
            }
        }
    }

    private void removeColumnFromRows(Column column) {
        for(InternalRow row : rows) {
            row.removeColumn(column);
        }
    }

    @Override
    @NotNull
    public Column findColumn(@NotNull String referenceName) throws ColumnNotFoundException {
        Column column = getColumnById(referenceName);
        if (column == null) {
            throw new ColumnNotFoundException("Column '" + referenceName + "' not found.");
        }
        return column;
    }

    @Override
    @NotNull
    //Add Row of table data
    public RowBuilder addRow() {
        // A builder is always returned so callers can fill it, but past the limit it is not stored
        // and never reaches the table. With maxRows 2, the third call and every later one add a
        // warning (unless overridden), because the size stays at 2.
        RowBuilderImpl rowBuilder = new RowBuilderImpl(new LinkedHashMap<Column, Cell>(), this);
        if(rows.size() < maxRows) {
            rows.add(rowBuilder);
        } else if(rows.size() == maxRows) {
            addMaxRowsWarning(executionContext);
        }
        // current_row becomes the 1-based number of the last stored row, not necessarily the
        // builder just returned.
        currentRowVar.setValue(rows.size());
        return rowBuilder;
    }

    //Add Row of table data bypassing the row limit
    @NotNull
    public RowBuilder addRowIgnoreRowLimit() {
        RowBuilderImpl rowBuilder = new RowBuilderImpl(new LinkedHashMap<Column, Cell>(), this);
        rows.add(rowBuilder);
        currentRowVar.setValue(rows.size());
        return rowBuilder;
    }

    //Visit each row in order, dropping rows the visitor marked as removed
    public @NotNull TableBuilder visitRows(RowVisitor rowVisitor) throws TableException {
        Iterator<RowBuilderImpl> iterator = rows.iterator();
        // Numbering starts at 1 and counts every visited row, including rows removed during this
        // visit.
        int rowNum = 1;
        while(iterator.hasNext()) {
            RowBuilderImpl row = iterator.next();
            currentRowVar.setValue(rowNum++);
            rowVisitor.visitRow(row);
            // Removal goes through the iterator so the list can shrink safely while it is being
            // walked.
            if(row.isRemoved()) {
                iterator.remove();
            }
        }
        return this;
    }

    @Override
    @NotNull
    public TableBuilder setDisplayName(String displayName){
       this.displayName = displayName;
       return this;
    }

    @NotNull
    public TableBuilder setTableOutput(TableOutput tableOutput){
        this.tableOutput = tableOutput;
        return this;
    }

    @NotNull
    public TableOutput getTableOutput(){
        return tableOutput;
    }

    @Override
    public boolean hasColumn(Column column) {
        return columns.contains(column);
    }

    @Override
    @NotNull
    public Table build() {

        //Create rows for the table from the row builders that weren't removed
        List<Row> newRows = rows.stream().filter(row -> !row.isRemoved()).map(row->row.createRow(table)).collect(Collectors.toList());

        //Resolve and evaluate deferred cells in all the rows.
        resolveAndEvaluate();

        //Set table fields
        table.setRows(newRows);
        // The column list and display name are set on the table after the rows, and all deferred
        // processing has finished by this point.
        table.setColumns(columns);
        table.setDisplayName(displayName);

        //Save the table output options that was used to create this table
        table.setTableOutput(tableOutput);

        // The same table instance is returned on every build call, since the field never changes.
        return table;
    }

    //Resolve and evaluate deferred cells in a table
    private void resolveAndEvaluate() {
        //Resolve and evaluate deferred cells in chunks of deferredRowSize rows.
        for(int pos = 0; pos < rows.size(); pos += deferredRowSize) {
            //Process chunk of rows
            int endPos = Math.min(rows.size(), pos + deferredRowSize);
            // For example, 250 rows with deferredRowSize 100 give chunks 0–99, 100–199 and
            // 200–249, each passed with its start offset so row numbers carry on across chunks.
            resolveAndEvaluatedChunk(executionContext, rows.subList(pos, endPos), pos);
        }
    }

    //Resolve and evaluated chunk of deferred cells in a table
    private void resolveAndEvaluatedChunk(ExecutionContext executionContext, List<RowBuilderImpl> chunk, int chunkPos) {
        //For each row in the chunk
        int rowNum = chunkPos + 1;
        // Every row in the chunk is resolved before a single fetch, so deferred requests are
        // batched per chunk rather than per row.
        for(RowBuilderImpl row : chunk) {
            //Resolve any deferred cells in the row
            currentRowVar.setValue(rowNum++);
            row.resolveRow(executionContext);
        }
        //Fetch the deferred values
        getDeferred();
        //For each row in the chunk
        rowNum = chunkPos + 1;
        // Numbering restarts at the chunk offset, so each row sees the same current_row value
        // during evaluation as it did during resolve.
        for(RowBuilderImpl row : chunk) {
            //Evaluate any deferred cells in the row
            currentRowVar.setValue(rowNum++);
            row.evaluateRow(executionContext);
        }
    }

    //Fetch all the deferred values through the deferred aspect manager, if there is one
    private void getDeferred() {
        // A FieldCommException from fetching is swallowed, and evaluation of the chunk still runs
        // afterwards.
        try {
            DeferredAspectManager deferredAspectManager = executionContext.getDeferredAspectManager();
            if (deferredAspectManager != null) {
                deferredAspectManager.getDeferred();
            }
        } catch (FieldCommException e) {
            // ignored
        }
    }

    @NotNull
    public ExecutionContext getExecutionContext() {
        return executionContext;
    }

    private Column getColumnById(String columnId) {

        // Linear search by reference name. It returns null when the name is absent, which
        // defineColumn treats as free and findColumn turns into a ColumnNotFoundException.
        Optional<Column> first = columns.stream().filter(column -> columnId.equals(column.getReferenceName())).findFirst();

        return first.orElse(null);
    }

}
