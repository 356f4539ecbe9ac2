package com.callazo.green.toolscommon.properties.swing.fields.components;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * A combo box whose drop-down list is as wide as its widest item, even when the box itself is
 * narrower, so long entries are not cut off.
 */
public class BetterSizedComboBox<E> extends JComboBox<E>
{
    public BetterSizedComboBox()
    {
        super();
        addPopupMenuListener(new PopupMenuListener()
        {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
                // The list is widened each time before it opens, so items added since the last
                // opening are counted.
                widenPopup();
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
            }

            public void popupMenuCanceled(PopupMenuEvent e)
            {
            }
        });
    }

    /**
     * @return the width the widest item takes in the list
     */
    @SuppressWarnings("unchecked")
    protected int getWidestItemWidth(JList<E> list)
    {
        ListCellRenderer<? super E> renderer = getRenderer();
        int widest = 0;
        for (int index = 0; index < getItemCount(); index++)
        {
            // Each item is rendered unselected and unfocused, so every width is measured in the
            // same state.
            Component component = renderer.getListCellRendererComponent(list, getItemAt(index), index, false, false);
            widest = Math.max(widest, component.getPreferredSize().width);
        }
        return widest;
    }

    /**
     * Sizes the drop-down list again after the items changed.
     */
    public void updatePopupSize()
    {
        widenPopup();
    }

    @SuppressWarnings("unchecked")
    private void widenPopup()
    {
        // The popup is looked up as accessible child 0 of the UI. Under a look and feel whose
        // popup is not a BasicComboPopup, the list keeps its default width.
        Object child = getUI().getAccessibleChild(this, 0);
        if (!(child instanceof BasicComboPopup))
            return;
        BasicComboPopup popup = (BasicComboPopup) child;
        JList<E> list = (JList<E>) popup.getList();
        // Example: a widest item of 180 px gives 205. A box 205 px wide or wider keeps the default
        // list width, so the list is never made narrower than the box.
        int width = getWidestItemWidth(list) + 25;
        if (width <= getWidth())
            return;
        Component scrollPane = popup.getComponent(0);
        if (scrollPane instanceof JScrollPane)
        {
            // Only the width changes; the scroll pane keeps its preferred height.
            Dimension size = scrollPane.getPreferredSize();
            scrollPane.setPreferredSize(new Dimension(width, size.height));
            scrollPane.setMaximumSize(new Dimension(width, size.height));
        }
    }
}
