package com.callazo.green.common.ui;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

/**
 * A list whose items are shown as text wrapped to the list's width, in a scroll pane that
 * scrolls vertically only.
 */
public class MultilineList extends JList
{
    private final JScrollPane scrollPane;

    public MultilineList(ListModel model)
    {
        super(model);
        // The renderer reads scrollPane at paint time, after the constructor has assigned it.
        setCellRenderer(new WrappingRenderer());
        // No horizontal bar: long items wrap instead, together with
        // getScrollableTracksViewportWidth.
        scrollPane = new JScrollPane(this, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    }

    public JScrollPane getScrollPane()
    {
        return scrollPane;
    }

    /**
     * The list follows the width of its viewport, so items wrap rather than scroll sideways.
     */
    public boolean getScrollableTracksViewportWidth()
    {
        return true;
    }

    private class WrappingRenderer extends JTextArea implements ListCellRenderer
    {
        WrappingRenderer()
        {
            setLineWrap(true);
            setWrapStyleWord(true);
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            setText(value == null ? "" : value.toString());
            setFont(list.getFont());
            setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
            setBorder(cellHasFocus ? UIManager.getBorder("List.focusCellHighlightBorder") : null);
            // Before the list is first laid out its width is 0, so the viewport width is used
            // instead.
            int width = list.getWidth() > 0 ? list.getWidth() : scrollPane.getViewport().getWidth();
            // Giving the text area a fixed width makes its preferred height that of the wrapped
            // text. The width is at least 1, so it is never zero.
            setSize(Math.max(width, 1), Short.MAX_VALUE);
            return this;
        }
    }
}
