package com.callazo.green.toolscommon.utility.swing.table;

import java.awt.Component;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * Table header renderer that splits the header value at line breaks and shows each line
 * centred, one under the other, styled like a standard table header.
 */
public class MultiLineHeaderRenderer extends JList<String> implements TableCellRenderer
{
    public MultiLineHeaderRenderer()
    {
        // The list is made opaque so the header background is painted. Colours and border come
        // from the look and feel's table header keys.
        setOpaque(true);
        setForeground(UIManager.getColor("TableHeader.foreground"));
        setBackground(UIManager.getColor("TableHeader.background"));
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        // Only a label renderer can be centred. Any other renderer keeps its own alignment.
        ListCellRenderer<? super String> renderer = getCellRenderer();
        if (renderer instanceof JLabel)
            ((JLabel) renderer).setHorizontalAlignment(SwingConstants.CENTER);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        if (table != null)
            setFont(table.getFont());
        // A null header value shows one empty line.
        String text = value == null ? "" : value.toString();
        Vector<String> lines = new Vector<String>();
        // A limit of -1 keeps empty lines, so "Name\n\nUnit" keeps its blank middle line.
        // "Name\nUnit\n" splits to "Name", "Unit", "", and the last one is removed below.
        for (String line : text.split("\r\n|\r|\n", -1))
            lines.add(line);
        // A trailing line break gives no extra empty line.
        if (lines.size() > 1 && lines.lastElement().length() == 0)
            lines.remove(lines.size() - 1);
        setListData(lines);
        invalidate();
        // The list is sized after the new data is set, so its size fits all the lines.
        setSize(getPreferredSize());
        return this;
    }
}
