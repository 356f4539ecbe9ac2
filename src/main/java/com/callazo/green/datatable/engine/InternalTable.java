/*
 * Keeps a built table's columns, rows, display name and output settings in plain fields. Each
 * setter stores the list or object it is given, and each getter returns that same object, so a
 * change made through a returned list shows in the table. Column lookup is a linear scan by
 * reference name.
 */
package com.callazo.green.datatable.engine;

import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;

/**
 * The table a {@code TableBuilder} builds: its columns, rows, display name and output options are
 * set when the table is built.
 */
public class InternalTable implements Table, ColumnOwner {
    /**
     * Every field starts non-null, so an unpopulated table reports no columns, no rows, an empty
     * name and a fresh output object instead of null.
     */
    @NotNull
    private List<Column> columns = new ArrayList<>();
    @NotNull
    private List<Row> rows = new ArrayList<>();
    @NotNull
    private String displayName = "";
    @NotNull
    private TableOutput tableOutput = new TableOutputImpl();

    @Override
    @NotNull
    public List<Column> getColumns() {
        return columns;
    }

    public void setColumns(@NotNull List<Column> columns) {
        this.columns = columns;
    }

    @Override
    @NotNull
    public List<Row> getRows() {
        return rows;
    }

    public void setRows(@NotNull List<Row> rows) {
        this.rows = rows;
    }

    @Override
    @NotNull
    public Column findColumn(@NotNull String referenceName) throws ColumnNotFoundException {
        // The first column whose reference name matches exactly (case-sensitive) wins, so with
        // duplicate names the later ones are never returned.
        for (Column column : columns) {
            if (referenceName.equals(column.getReferenceName())) {
                return column;
            }
        }
        // A missing name is reported by exception, never by a null return, which matches the
        // @NotNull result.
        throw new ColumnNotFoundException("Column '" + referenceName + "' not found.");
    }

    @Override
    public boolean hasColumn(Column column) {
        // Membership goes through List.contains, so it depends on how Column defines equals rather
        // than on the reference name.
        return columns.contains(column);
    }

    @Override
    @NotNull
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(@NotNull String displayName) {
        this.displayName = displayName;
    }

    @Override
    @NotNull
    public TableOutput getTableOutput() {
        return tableOutput;
    }

    public void setTableOutput(@NotNull TableOutput tableOutput) {
        this.tableOutput = tableOutput;
    }
}
