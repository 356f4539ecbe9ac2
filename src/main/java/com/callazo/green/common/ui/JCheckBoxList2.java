package com.callazo.green.common.ui;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * A list whose items each have a check box. Items can be disabled, which keeps their check box
 * from being changed by the user. Clicking the check box (or pressing space on the selected item)
 * toggles it; listeners are told the index of the item whose check changed.
 *
 * @param <T> type of the items
 */
public class JCheckBoxList2<T> extends JList<T>
{
    /**
     * Told when the user or the code changes an item's check.
     */
    public static interface CheckedStatusChangeListener
    {
        public void checkedStatusChanged(int indexOfItem);
    }

    /**
     * checked and enabled run parallel to listModel, one flag each per item. Every add and remove
     * must change all three at the same index, or flags shift onto other items.
     */
    private final DefaultListModel<T> listModel = new DefaultListModel<T>();
    private final List<Boolean> checked = new ArrayList<Boolean>();
    private final List<Boolean> enabled = new ArrayList<Boolean>();
    private final List<CheckedStatusChangeListener> listeners = new ArrayList<CheckedStatusChangeListener>();
    private final boolean checkBoxesShown;

    public JCheckBoxList2()
    {
        this(true);
    }

    /**
     * @param checkBoxesShown false shows a plain list whose items cannot be checked by the user
     */
    public JCheckBoxList2(boolean checkBoxesShown)
    {
        this.checkBoxesShown = checkBoxesShown;
        setModel(listModel);
        setCellRenderer(new CheckBoxRenderer());
        addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent event)
            {
                int index = locationToIndex(event.getPoint());
                // Only a press within a check box's width from the cell's left edge toggles;
                // presses on the text just select. A fresh JCheckBox gives that width for the
                // current look and feel.
                if (index >= 0 && getCellBounds(index, index).contains(event.getPoint())
                        && event.getX() - getCellBounds(index, index).x < new JCheckBox().getPreferredSize().width)
                {
                    toggle(index);
                }
            }
        });
        addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent event)
            {
                // With several items selected, only the first selected index toggles.
                if (event.getKeyCode() == KeyEvent.VK_SPACE && getSelectedIndex() >= 0)
                {
                    toggle(getSelectedIndex());
                }
            }
        });
    }

    private void toggle(int index)
    {
        // This guards only user toggles. Code that checks items directly ignores checkBoxesShown,
        // and checkElements also ignores the enabled flag.
        if (checkBoxesShown && enabled.get(index))
        {
            setChecked(index, !checked.get(index));
        }
    }

    private void setChecked(int index, boolean check)
    {
        // An unchanged state fires nothing.
        if (checked.get(index) != check)
        {
            checked.set(index, check);
            repaint(getCellBounds(index, index));
            // Iterates over a copy, so a listener may add or remove listeners while being told
            // without a ConcurrentModificationException.
            for (CheckedStatusChangeListener listener : new ArrayList<CheckedStatusChangeListener>(listeners))
            {
                listener.checkedStatusChanged(index);
            }
        }
    }

    public void addCheckedStatusChangedListener(CheckedStatusChangeListener listener)
    {
        listeners.add(listener);
    }

    public void removeCheckedStatusChangedListener(CheckedStatusChangeListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Adds an enabled item.
     */
    public void addElement(T item, boolean isChecked)
    {
        addElement(item, isChecked, true);
    }

    public void addElement(T item, boolean isChecked, boolean isEnabled)
    {
        // The flags are added before the model fires its change, so code reacting to the new index
        // finds them.
        checked.add(isChecked);
        enabled.add(isEnabled);
        listModel.addElement(item);
    }

    /**
     * Puts another item, checked or not, in the place of the item at the index.
     */
    public void replaceElementAt(int index, T item, boolean isChecked)
    {
        // The old item's enabled flag is kept, and listeners are not told even if the check
        // changes.
        checked.set(index, isChecked);
        listModel.set(index, item);
    }

    public void removeElement(int index)
    {
        // An int argument picks List.remove(int index), not remove(Object), so this removes by
        // position.
        checked.remove(index);
        enabled.remove(index);
        listModel.remove(index);
    }

    public void clear()
    {
        checked.clear();
        enabled.clear();
        listModel.clear();
    }

    public T getElementAt(int index)
    {
        return listModel.get(index);
    }

    public void enableElement(int index, boolean isEnabled)
    {
        enabled.set(index, isEnabled);
        // Repaints the whole list, since the enabled state changes how the cell is drawn.
        repaint();
    }

    public boolean isEnabled(int index)
    {
        return enabled.get(index);
    }

    public boolean isChecked(int index)
    {
        return checked.get(index);
    }

    /**
     * Checks or unchecks every enabled item.
     */
    public void checkAllItems(boolean check)
    {
        // Disabled items keep their check.
        for (int index = 0; index < checked.size(); index++)
        {
            if (enabled.get(index))
            {
                setChecked(index, check);
            }
        }
    }

    /**
     * Checks or unchecks the given items.
     */
    public void checkElements(Collection<T> items, boolean check)
    {
        for (int index = 0; index < listModel.size(); index++)
        {
            // contains goes by equals, so every equal item in the list changes.
            if (items.contains(listModel.get(index)))
            {
                setChecked(index, check);
            }
        }
    }

    /**
     * @param onlyEnabled true to leave out disabled items
     * @return the checked items, in list order
     */
    public List<T> getCheckedItems(boolean onlyEnabled)
    {
        List<T> result = new ArrayList<T>();
        for (int index = 0; index < listModel.size(); index++)
        {
            if (checked.get(index) && (!onlyEnabled || enabled.get(index)))
            {
                result.add(listModel.get(index));
            }
        }
        return result;
    }

    /**
     * @param isChecked count the checked items (true) or the unchecked ones (false)
     * @param onlyEnabled true to leave out disabled items
     */
    public int getCheckedItemCount(boolean isChecked, boolean onlyEnabled)
    {
        int count = 0;
        for (int index = 0; index < listModel.size(); index++)
        {
            if (checked.get(index) == isChecked && (!onlyEnabled || enabled.get(index)))
            {
                count++;
            }
        }
        return count;
    }

    /**
     * @param onlyEnabled true to count only enabled items
     */
    public int getItemCount(boolean onlyEnabled)
    {
        int count = 0;
        for (int index = 0; index < listModel.size(); index++)
        {
            if (!onlyEnabled || enabled.get(index))
            {
                count++;
            }
        }
        return count;
    }

    /**
     * One check box is reused for every cell, so each call must set every property it relies on.
     */
    private class CheckBoxRenderer extends JCheckBox implements ListCellRenderer<T>
    {
        public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected, boolean cellHasFocus)
        {
            setText(value == null ? "" : value.toString());
            // An index beyond the flag lists is drawn unchecked and disabled, not failing.
            setSelected(index < checked.size() && checked.get(index));
            boolean itemEnabled = index < enabled.size() && enabled.get(index);
            setEnabled(list.isEnabled() && itemEnabled);
            setFont(list.getFont());
            setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
            setBorderPainted(cellHasFocus);
            setBorder(cellHasFocus ? UIManager.getBorder("List.focusCellHighlightBorder") : null);
            if (!checkBoxesShown)
            {
                // A 1x1 transparent icon takes the place of the box, so no check box is drawn. A
                // null icon below brings back the look and feel's box.
                setIcon(new javax.swing.ImageIcon(new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_ARGB)));
            }
            else
            {
                setIcon(null);
            }
            return this;
        }
    }
}
