/*
 * Fills a table model once, in the constructor, from the element's column and row children.
 * getTable gives callers the JTable itself, while the scroll pane around it is the component
 * placed in the layout.
 */
package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;

import java.awt.Component;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.jdom.Element;

/**
 * Dluux table element: columns from its column children (their titles), rows from its row
 * children, each with one cell child per column (the cell's value).
 */
public class DluuxTable extends DluuxElement
{
    private final DefaultTableModel model = new DefaultTableModel();
    private final JTable table = new JTable(model);
    private final JScrollPane scrollPane = new JScrollPane(table);

    public DluuxTable(Element element, DluuxInteraction interaction)
    {
        super(element, interaction);
        init();
        // Columns go in before any row, because DefaultTableModel fits each added row to the
        // current column count.
        for (Object column : element.getChildren("column"))
        {
            String title = getTitle((Element) column);
            model.addColumn(title == null ? "" : title);
        }
        for (Object row : element.getChildren("row"))
        {
            List cells = ((Element) row).getChildren("cell");
            // A row with more cells than columns loses the extra values, and one with fewer gets
            // null cells; e.g. with three columns, a two-cell row leaves its third cell null.
            Object[] values = new Object[cells.size()];
            for (int index = 0; index < values.length; index++)
            {
                values[index] = getValue2((Element) cells.get(index));
            }
            model.addRow(values);
        }
    }

    public JTable getTable()
    {
        return table;
    }

    public Component getComponent()
    {
        return scrollPane;
    }
}
