/*
 * Turns a persisted table definition into a finished table in stages. The row generator first
 * builds the base table into a fresh builder, the column generators then append columns to that
 * same builder, and the result is built. Each processor then reads the previous table and writes
 * into a new builder that copies the display name, the previous table's output and the first
 * builder's row limits. The processors thus run as a chain in list order, and the last table is
 * returned.
 */
package com.callazo.green.datatable.engine;

import com.callazo.green.datatable.builder.TableBuilderFactory;
import com.callazo.green.datatable.builder.TableBuilderImpl;
import com.callazo.green.datatable.definition.TableDefinition;
import com.callazo.green.datatable.definition.TableDefinitionPersisted;
import com.callazo.green.datatable.generators.ColumnGenerator;
import com.callazo.green.datatable.generators.RowGenerator;
import com.callazo.green.datatable.generators.TableProcessor;
import com.callazo.green.datatable.registry.ExecutionContext;

import org.jetbrains.annotations.NotNull;

public class TableCreator {


    public Table createTable(@NotNull TableDefinitionPersisted tableDefinitionPersisted, @NotNull ExecutionContext executionContext) throws TableException {

        TableDefinition tableDefinition = tableDefinitionPersisted.tableDefinition;
        TableBuilderFactory tableBuilderFactory = new TableBuilderFactory(executionContext);

        RowGenerator rowGenerator = tableDefinition.getRowGenerator();

        TableBuilderImpl tableBuilder = tableBuilderFactory.create();
        tableBuilder = (TableBuilderImpl)tableBuilder.setDisplayName(tableDefinitionPersisted.displayName);

        TableOutput output = tableDefinitionPersisted.output;
        tableBuilder.setTableOutput(output);
        rowGenerator.buildTable(tableBuilder, executionContext);


        // When the output has no custom rate, the generator's default is stored, with any negative
        // default replaced by 30; for example, a default of -1 stores 30 and a default of 0 stores
        // 0.
        if(!output.getUseCustomRefreshRate()) {
            int generatorRate = rowGenerator.getDefaultRefreshRate();
            if(generatorRate < 0)
                generatorRate = 30;
            output.setRefreshRate(generatorRate);
        }


        for (ColumnGenerator columnGenerator : tableDefinition.getColumnGenerators()) {
            columnGenerator.appendColumn(tableBuilder, executionContext);
        }

        Table nextTable = tableBuilder.build();

        for (TableProcessor processor : tableDefinition.getProcessors()) {
            TableBuilderImpl nextTableBuilder = tableBuilderFactory.create();
            nextTableBuilder = (TableBuilderImpl)nextTableBuilder.setDisplayName(tableDefinitionPersisted.displayName);
            nextTableBuilder = (TableBuilderImpl)nextTableBuilder.setTableOutput(nextTable.getTableOutput());
            // Row limits come from the first builder, not from the builder of the previous
            // processor.
            nextTableBuilder = (TableBuilderImpl)nextTableBuilder.setMaxRows(tableBuilder.getMaxRows());
            nextTableBuilder = (TableBuilderImpl)nextTableBuilder.setMaxRowsOverridden(tableBuilder.isMaxRowsOverridden());

            processor.processTable(nextTable, nextTableBuilder, executionContext);

            nextTable = nextTableBuilder.build();
        }

        return nextTable;
    }
}
