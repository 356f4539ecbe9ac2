/*
 * Parses a table whose row a contains row b, then runs handleInitialProcessing on it. The table's
 * direct rows must then be a, b, c, with the nested row directly after its parent instead of at
 * the end.
 */
package com.callazo.green.common.pageconversions.graphics.process.tables;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Graphics conversion: a table's rows nested inside other rows are lifted into the table before
 * layout.
 */
class TableLayoutManagerTest {

    @Test
    void nestedRowsAreLiftedRightAfterTheirRowInAnIndentedTable() throws Exception {
        Element table = new SAXBuilder().build(new StringReader(
                "<table>\n" +
                "  <tr id=\"a\"><td>A</td>\n" +
                "    <tr id=\"b\"><td>B</td></tr>\n" +
                "  </tr>\n" +
                "  <tr id=\"c\"><td>C</td></tr>\n" +
                "</table>")).getRootElement();

        // SAXBuilder keeps the indentation between rows as text nodes, so the lifting must work
        // with whitespace around the rows.
        new TableLayoutManager().handleInitialProcessing(table);

        List<String> ids = new ArrayList<>();
        for (Object row : table.getChildren("tr")) {
            ids.add(((Element) row).getAttributeValue("id"));
        }
        assertEquals(List.of("a", "b", "c"), ids);
    }
}
