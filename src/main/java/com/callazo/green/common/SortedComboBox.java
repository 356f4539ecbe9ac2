package com.callazo.green.common;

import java.util.Collection;
import java.util.Comparator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combo box that keeps its items sorted: by the given comparator, else by their text
 * (case ignored). Items added later go to their place in the order.
 */
public class SortedComboBox extends JComboBox
{
    private static final Comparator<Object> BY_TEXT = new Comparator<Object>()
    {
        public int compare(Object o1, Object o2)
        {
            // String.valueOf makes a null item sort as the text "null".
            return String.valueOf(o1).compareToIgnoreCase(String.valueOf(o2));
        }
    };

    private final Comparator comparator;

    public SortedComboBox()
    {
        this((Comparator) null);
    }

    public SortedComboBox(Comparator comparator)
    {
        // insertItemAt needs a mutable model, which DefaultComboBoxModel is.
        super(new DefaultComboBoxModel());
        this.comparator = comparator != null ? comparator : BY_TEXT;
    }

    public SortedComboBox(Collection items)
    {
        this((Comparator) null);
        for (Object item : items)
            addItem(item);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void addItem(Object item)
    {
        int index = 0;
        int count = getItemCount();
        // A linear scan; "<= 0" puts an item after the items equal to it, so equal items keep
        // their insertion order. Adding n items costs O(n²).
        while (index < count && comparator.compare(getItemAt(index), item) <= 0)
            index++;
        boolean wasEmpty = count == 0;
        insertItemAt(item, index);
        // like JComboBox.addItem, the first item becomes the selection
        if (wasEmpty)
            setSelectedIndex(0);
    }
}
