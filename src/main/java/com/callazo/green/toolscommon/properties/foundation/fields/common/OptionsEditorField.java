package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.Collection;
import java.util.List;

/**
 * An editor field holding a list of options, each selected (checked) or not.
 */
public interface OptionsEditorField<O extends OptionsEditorField.Option> extends EditorField
{
    /**
     * One option: a value and whether it is selected.
     */
    interface Option
    {
        Object getValue();

        /**
         * isEnabled and setEnabled carry the selected (checked) state of the option, not whether
         * it can be edited.
         */
        boolean isEnabled();

        void setEnabled(boolean enabled);
    }

    /**
     * An option whose text depends on the language.
     */
    interface InternationalizedOption extends Option
    {
        String getText(LanguageInfo languageInfo);
    }

    List<O> getOptions();

    /**
     * @param onlySelected true for the values of the selected options only
     */
    <E> List<E> getOptionValues(boolean onlySelected);

    boolean hasSelectedItem();

    void selectAll();

    void deselectAll();

    /**
     * Selects or deselects the options whose values are among the given ones.
     */
    void selectItems(Collection<?> values, boolean select);
}
