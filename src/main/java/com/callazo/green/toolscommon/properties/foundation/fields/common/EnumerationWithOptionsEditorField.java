package com.callazo.green.toolscommon.properties.foundation.fields.common;

/**
 * An enumeration field whose list can be narrowed to the common choices.
 */
public interface EnumerationWithOptionsEditorField<V, C extends EnumerationWithOptionsEditorField.EnumerationWithOptionsChoice<V>>
        extends EnumerationEditorField<V, C>
{
    interface EnumerationWithOptionsChoice<V> extends EnumerationEditorField.EnumerationChoice<V>
    {
        /**
         * @return true if the choice is listed while only common choices are shown
         */
        boolean isCommon();
    }

    /**
     * A UI that is also told when the set of visible choices changed.
     */
    interface EnumerationWithOptionsEditorFieldUI extends EditorField.EditorFieldUI
    {
        /**
         * Separate from updateState: here the list of choices changed, not the field's value or
         * error.
         */
        void visibleChoicesHaveChanged();
    }

    void addEditorFieldWithOptionsUI(EnumerationWithOptionsEditorFieldUI ui);

    void removeEditorFieldWithOptionsUI(EnumerationWithOptionsEditorFieldUI ui);

    boolean isShowingOnlyCommon();

    /**
     * Shows only the common choices (true) or all of them (false); getChoices follows.
     */
    void showOnlyCommon(boolean showOnlyCommon);
}
