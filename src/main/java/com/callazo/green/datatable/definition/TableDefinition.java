/*
 * Holds the parts that describe one table: a row generator, the ordered column generators, the
 * table processors, the table variable definitions and a where generator. Instances come either
 * from the constructor or from createTable, which supplies empty lists for absent processors and
 * variables. The constructor stores the given references and the getters return them as they are,
 * so callers share the same list objects.
 */
package com.callazo.green.datatable.definition;

import com.callazo.green.datatable.generators.ColumnGenerator;
import com.callazo.green.datatable.generators.RowGenerator;
import com.callazo.green.datatable.generators.TableProcessor;
import com.callazo.green.datatable.generators.WhereGenerator;
import com.callazo.green.datatable.variable.TableVariableDefinition;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TableDefinition {
    @NotNull
    private RowGenerator rowGenerator;
    @NotNull
    private List<ColumnGenerator> columnGenerators;
    @NotNull
    private List<TableProcessor> processors;
    @NotNull
    private List<TableVariableDefinition> tableVariableDefinitions;
    @NotNull
    private WhereGenerator where;

    public TableDefinition(@NotNull RowGenerator rowGenerator, @NotNull List<ColumnGenerator> columnGenerators, @NotNull List<TableProcessor> processors, @NotNull List<TableVariableDefinition> tableVariableDefinitions, WhereGenerator where) {
        this.rowGenerator = rowGenerator;
        this.columnGenerators = columnGenerators;
        this.processors = processors;
        this.tableVariableDefinitions = tableVariableDefinitions;
        this.where = where;
    }

    @NotNull
    public RowGenerator getRowGenerator() {
        return rowGenerator;
    }

    @NotNull
    public List<ColumnGenerator> getColumnGenerators() {
        return columnGenerators;
    }

    @NotNull
    public List<TableProcessor> getProcessors() { return processors; }

    @NotNull
    public List<TableVariableDefinition> getTableVariableDefinitions() {
        return tableVariableDefinitions;
    }

    @NotNull
    public WhereGenerator getWhereGenerator() {
        return where;
    }
    
    
    /**
     * Replaces a null tableVariables or tableProcessors with a new empty list so callers can
     * iterate them without null checks; for example, createTable(rows, cols, null, null, where)
     * yields a definition whose getProcessors() is an empty list. The column generators and the
     * where generator are passed through as received.
     */
    public static TableDefinition createTable(RowGenerator rowGenerator,List<ColumnGenerator> columnGenerators, List<TableProcessor> tableProcessors, List<TableVariableDefinition>tableVariables, WhereGenerator where) {
        if (tableVariables==null)  tableVariables = new ArrayList<>();
        if (tableProcessors==null)  tableProcessors = new ArrayList<>();
        return new TableDefinition(rowGenerator, columnGenerators,tableProcessors, tableVariables, where);
    }
}
