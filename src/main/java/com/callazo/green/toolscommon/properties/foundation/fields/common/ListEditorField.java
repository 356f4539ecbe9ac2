package com.callazo.green.toolscommon.properties.foundation.fields.common;

import java.util.List;

/**
 * An editor field whose value is a list of items that can be added, replaced and removed.
 *
 * @param <V> type of the values of the items
 * @param <I> type of the items
 */
public interface ListEditorField<V, I extends ListEditorField.ListItem<V>> extends EditorField
{
    /**
     * One entry of the list; toString gives the text shown for it.
     */
    interface ListItem<V>
    {
        V getValue();
    }

    List<I> getItems();

    void addItem(V value);

    void replaceItem(I item, V newValue);

    /**
     * Takes a list, so several selected entries can be removed in one call.
     */
    void removeItems(List<I> items);
}
