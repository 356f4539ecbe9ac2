package com.callazo.viewbuilder.touchview.userinterface.editors.alarms;

import java.awt.Color;
import java.awt.Component;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Renders a table cell as wrapped text and grows the row to the tallest wrapped cell of all its
 * text area columns. Heights are remembered per table, row and column, so rows scrolled out of
 * sight keep their height when they come back.
 */
public class TextAreaCellRenderer extends JTextArea implements TableCellRenderer
{
    /** Background of every other unselected row. */
    protected static final Color ROW_COLOR = new Color(240, 240, 240);

    /**
     * Keyed by table, then row, then column, to the measured cell height.
     */
    private final Map<EventListener, Map<Integer, Map<Integer, Integer>>> cellSizes = new HashMap<>();

    public TextAreaCellRenderer()
    {
        setOpaque(true);
        setLineWrap(true);
        setWrapStyleWord(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column)
    {
        setFont(table.getFont());
        setUpRenderer(table, value, isSelected, row, column);
        return this;
    }

    /**
     * Sets the text and colours for the cell and fits the row height to it; the font must be set
     * first.
     */
    protected void setUpRenderer(JTable table, Object value, boolean isSelected, int row, int column)
    {
        setText(value == null ? "" : value.toString());
        // wider than the column would never wrap, so measure at the column width
        setSize(table.getColumnModel().getColumn(column).getWidth(), 100000);
        // Taken after setSize, so this is the wrapped height at the column width.
        addSize(table, row, column, (int) getPreferredSize().getHeight());

        // Takes the tallest cell across every text area column of the row, including columns drawn
        // by other renderer instances, each with its own map.
        int heightWanted = findTotalMaximumRowSize(table, row);
        // Only set on a change: setRowHeight revalidates and repaints the table, so setting it on
        // every render would make rendering trigger itself again. A result of 0 means no cell was
        // measured and the height is left alone.
        if (heightWanted > 0 && heightWanted != table.getRowHeight(row))
            table.setRowHeight(row, heightWanted);

        if (isSelected)
        {
            setBackground(table.getSelectionBackground());
            setForeground(table.getSelectionForeground());
        }
        else
        {
            // Even rows keep the table background and odd rows get the stripe colour.
            setBackground(row % 2 == 0 ? table.getBackground() : ROW_COLOR);
            setForeground(table.getForeground());
        }
    }

    public void addSize(JTable table, int row, int column, int height)
    {
        cellSizes.computeIfAbsent(table, key -> new HashMap<>())
                 .computeIfAbsent(row, key -> new HashMap<>())
                 .put(column, height);
    }

    /**
     * Columns whose renderer is not a TextAreaCellRenderer, including those with no renderer set,
     * add nothing to the height.
     */
    private int findTotalMaximumRowSize(JTable table, int row)
    {
        int maximumHeight = 0;
        Enumeration<TableColumn> columns = table.getColumnModel().getColumns();
        while (columns.hasMoreElements())
        {
            TableCellRenderer cellRenderer = columns.nextElement().getCellRenderer();
            if (cellRenderer instanceof TextAreaCellRenderer)
                maximumHeight = Math.max(maximumHeight, ((TextAreaCellRenderer) cellRenderer).findMaximumRowSize(table, row));
        }
        return maximumHeight;
    }

    /**
     * Gives 0 when nothing was measured for this table or row.
     */
    private int findMaximumRowSize(JTable table, int row)
    {
        Map<Integer, Map<Integer, Integer>> rows = cellSizes.get(table);
        if (rows == null)
            return 0;
        Map<Integer, Integer> rowHeights = rows.get(row);
        if (rowHeights == null)
            return 0;
        int maximumHeight = 0;
        for (Integer height : rowHeights.values())
            maximumHeight = Math.max(maximumHeight, height);
        return maximumHeight;
    }
}
