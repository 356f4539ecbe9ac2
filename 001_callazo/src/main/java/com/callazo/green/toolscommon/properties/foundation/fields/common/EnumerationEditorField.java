package com.callazo.green.toolscommon.properties.foundation.fields.common;

import java.util.List;

/**
 * An editor field whose value is one of a list of choices.
 *
 * @param <V> type of the value behind a choice
 * @param <C> type of the choices
 */
public interface EnumerationEditorField<V, C extends EnumerationEditorField.EnumerationChoice<V>> extends EditorField
{
    /**
     * One choice; toString gives the text shown for it.
     */
    interface EnumerationChoice<V>
    {
        V getValue();
    }

    List<C> getChoices();

    /**
     * @return the chosen choice, or null if none is chosen
     */
    C getCurrentChoice();

    void setValue(C choice);
}
