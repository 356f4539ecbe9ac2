/*
 * Tests the Edit Common Properties table in two ways. The first sorts float cells where one cell
 * is empty. The second reads a CSV through TableSerializer into a ComparablePropertiesTable built
 * on a three-column model. Every cell comes from the cell helper, which wraps a
 * DecoratorDisplayedField reporting a fixed editor type.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.compare;

import com.callazo.green.builderutils.foundation.serialize.table.TableSerializer;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DecoratorDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.DecoratorComponent;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The table of Edit Common Properties: sorting its cells and importing rows into it.
 */
class ComparablePropertiesTableTest
{
    /**
     * Returns each key as its text, so header labels and lookups use the bare keys such as
     * reference-name.
     */
    private static final LanguageInfo LANGUAGE = new LanguageInfo(null, null)
    {
        @Override
        public String getText(String resourceKey) { return resourceKey; }
    };

    @Test
    void numericColumnWithEmptyCellsSorts()
    {
        List<ComparedPropertyUI> cells = new ArrayList<>();
        // The empty cell sits between the numbers, so the sort must move it. As text "10" would
        // come before "9", so the expected 9, 10 shows a numeric order.
        for (String value : Arrays.asList("10", "", "9"))
        {
            cells.add(cell(value, EditorType.FLOAT));
        }

        Collections.sort(cells);

        // Expected order: 9, then 10, then the empty cell last.
        assertEquals(Arrays.asList("9", "10", ""), Arrays.asList(cells.get(0).toString(), cells.get(1).toString(), cells.get(2).toString()));
        // two empty cells are equal, in either order
        assertEquals(0, cells.get(2).compareTo(cell("", EditorType.FLOAT)));
    }

    @Test
    void importFindsTheRowByItsReferenceNameWhateverTheColumnOrder() throws Exception
    {
        String[][] rows = { { "Supply fan", "BV", "bv1" }, { "Fan speed", "AV", "av2" } };
        // The model is sized for 3 columns and rows.length rows. Header labels are added in the
        // same column order the cells are filled below.
        ComparablePropertiesTableModel model = new ComparablePropertiesTableModel(LANGUAGE, 3, rows.length);
        for (String key : new String[] { "display_name", "type", "reference-name" })
        {
            model.addHeaderLabel(new HeaderLabel(LANGUAGE, key));
        }
        for (int row = 0; row < rows.length; row++)
        {
            for (int column = 0; column < 3; column++)
            {
                // These cells get a null editor type; only the sort test sets FLOAT.
                model.setComparedPropertyUIAt(cell(rows[row][column], null), row, column);
            }
        }
        ComparablePropertiesTable table = new ComparablePropertiesTable(null, LANGUAGE, model);

        // the file lists the reference name first and has a column the table does not know
        TableSerializer serializer = new TableSerializer();
        serializer.setDelimiter(',');
        // Columns are matched by their header key, not their position. The line for av2 finds row
        // 1 by reference name and replaces its display name. The notes column has no table column.
        serializer.read("reference-name,notes,display_name,type\nav2,spare,Fan speed setpoint,AV\n", table);

        assertEquals("Fan speed setpoint", table.getStringValueAt(1, 0));
        // Row 0 (bv1) has no line in the file, so its cells keep their values.
        assertEquals("Supply fan", table.getStringValueAt(0, 0));
        assertEquals("bv1", table.getStringValueAt(0, 2));
    }

    private static ComparedPropertyUI cell(String value, EditorType editorType)
    {
        // Overrides getEditorType so each cell reports the type it was made with.
        DecoratorDisplayedField field = new DecoratorDisplayedField(LANGUAGE)
        {
            @Override
            public EditorType getEditorType() { return editorType; }
        };
        field.setValue(value);
        return new ComparedPropertyUI("", new DecoratorComponent(field), field);
    }
}
