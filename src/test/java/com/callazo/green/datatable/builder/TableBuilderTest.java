/*
 * Drives the table engine the way a data provider does. A TableBuilder from TableBuilderFactory
 * defines columns, adds rows of cells, visits the rows to drop some, and builds a Table. The
 * ExecutionContext given to the factory is shared with the builder: it exposes the current_row
 * variable during a visit and collects warnings. Its own row limit is applied without a warning.
 */
package com.callazo.green.datatable.builder;

import com.callazo.green.datatable.engine.Column;
import com.callazo.green.datatable.engine.RenderingCondition;
import com.callazo.green.datatable.engine.Row;
import com.callazo.green.datatable.engine.Table;
import com.callazo.green.datatable.engine.TableException;
import com.callazo.green.datatable.registry.ExecutionContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A provider's view of the table engine: define columns, add rows, filter them, build the table. */
class TableBuilderTest {
    @Test
    void buildTableFromRows() throws Exception {
        ExecutionContext ctx = new ExecutionContext();
        TableBuilder builder = new TableBuilderFactory(ctx).create().setDisplayName("Rooms");
        Column name = builder.defineColumn("name", "Name", RenderingCondition.Value, null);
        Column temp = builder.defineColumn("temp", "Temperature", RenderingCondition.Value, null);
        String[] names = {"hall", "lab", "office"};
        double[] temps = {19.5, 23.0, 21.0};
        for (int i = 0; i < names.length; i++)
            builder.addRow().addCellByValue(name, names[i]).addCellByValue(temp, temps[i]);

        // drop warm rooms; current_row counts the rows as they are visited
        List<Object> seen = new ArrayList<>();
        // The lab row, at 23.0, is the only row above 22 and so the only one removed. The visit
        // still reaches all three rows, so removing a row does not skip the next one.
        builder.visitRows(row -> {
            seen.add(ctx.getTableVariable(TableBuilder.CURRENT_ROW_VAR_NAME).getValue());
            if (((Number) row.getCell(temp).getValue()).doubleValue() > 22)
                row.removeRow();
        });
        assertEquals(3, seen.size());
        assertEquals(List.of(1, 2, 3), seen.stream().map(o -> ((Number) o).intValue()).toList());

        Table table = builder.build();
        assertEquals("Rooms", table.getDisplayName());
        List<String> kept = new ArrayList<>();
        for (Row row : table.getRows())
            kept.add((String) row.getCell("name").getValue());
        assertEquals(List.of("hall", "office"), kept);
        // findColumn by reference name returns a Column equal to the one defineColumn gave.
        assertEquals(temp, table.findColumn("temp"));
    }

    @Test
    void rowAndColumnLimits() throws Exception {
        ExecutionContext ctx = new ExecutionContext();
        TableBuilder builder = new TableBuilderFactory(ctx).create().setMaxRows(2);
        Column c = builder.defineColumn("c", "C", RenderingCondition.Value, null);
        // A second column with the reference name c is refused.
        assertThrows(TableException.class, () -> builder.defineColumn("c", "again", RenderingCondition.Value, null));

        // Four rows go in against a limit of 2. The build keeps two, and the context gets one
        // warning that names the limit.
        for (int i = 0; i < 4; i++)
            builder.addRow().addCellByValue(c, i);
        assertTrue(builder.isMaxRowsReached());
        assertEquals(2, builder.build().getRows().size());
        assertEquals(List.of("Report exceeds 2 row limit."), ctx.getWarnings());

        // a row limit given by the caller is not warned about
        ExecutionContext limited = new ExecutionContext();
        // A limit set on the context applies to the builders it creates: one of the two rows is
        // kept, and no warning is added.
        limited.setMaxRows(1);
        TableBuilder quiet = new TableBuilderFactory(limited).create();
        quiet.addRow();
        quiet.addRow();
        assertEquals(1, quiet.build().getRows().size());
        assertTrue(limited.getWarnings().isEmpty());
    }
}
