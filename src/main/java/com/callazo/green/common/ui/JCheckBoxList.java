package com.callazo.green.common.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * A list of check boxes over items of any type, filled with setListData (all unchecked) or
 * addElement; listeners are told the item that was checked or unchecked.
 */
public class JCheckBoxList extends JCheckBoxList2<Object>
{
    /**
     * Told when an item is checked or unchecked.
     */
    public interface Listener
    {
        void itemChecked(Object data);

        void itemUnchecked(Object data);
    }

    public JCheckBoxList()
    {
        super();
    }

    public JCheckBoxList(boolean checkBoxesShown)
    {
        super(checkBoxesShown);
    }

    public void addCheckBoxListListener(final Listener listener)
    {
        // Turns the index into its item. The check is read after the change, so it tells which way
        // it went.
        addCheckedStatusChangedListener(index -> {
            Object item = getElementAt(index);
            if (isChecked(index))
                listener.itemChecked(item);
            else
                listener.itemUnchecked(item);
        });
    }

    /**
     * Replaces the items with these, all unchecked and enabled.
     */
    public void setListData(Object[] data)
    {
        // Listeners are not told about the new items or their checks.
        clear();
        for (Object item : data)
            addElement(item, false);
    }

    public void setListData(List<?> data)
    {
        // data must not be null.
        setListData(data.toArray());
    }

    public void setListData(Vector<?> data)
    {
        setListData(data.toArray());
    }

    public void checkElement(int index, boolean check)
    {
        // Goes by item, not index: every item equal to the one at this index changes too,
        // including disabled ones.
        checkElements(Collections.singletonList(getElementAt(index)), check);
    }

    /**
     * The checked items as a raw list, so a caller that knows the type of its items takes them as
     * that type.
     *
     * @param onlyEnabled true to leave out disabled items
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public List getCheckedItems(boolean onlyEnabled)
    {
        return super.getCheckedItems(onlyEnabled);
    }

    /**
     * @return the checked items, enabled or not, in list order
     */
    public List<Object> getCheckedItems()
    {
        // A copy, so callers may change it without touching the list.
        return new ArrayList<Object>(getCheckedItems(false));
    }
}
