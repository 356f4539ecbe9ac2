package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.common.foundation.languages.LanguageInfo;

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

    /**
     * A choice whose text depends on the language.
     */
    interface InternationalizedEnumerationChoice
    {
        String getText(LanguageInfo languageInfo);
    }

    List<C> getChoices();

    /**
     * @return the choice whose text is exactly the given one, or null
     */
    default C getExactChoice(String text)
    {
        // Compares the shown text of each choice, and the first equal one wins. A null text never
        // matches, since String.valueOf never returns null.
        for (C choice : getChoices())
            if (String.valueOf(choice).equals(text))
                return choice;
        return null;
    }

    /**
     * @return the value of the chosen choice, or null
     */
    default V getValueOfCurrentChoice()
    {
        C choice = getCurrentChoice();
        // Null stands both for no choice and for a choice whose value is null.
        return choice == null ? null : choice.getValue();
    }

    /**
     * @return the chosen choice, or null if none is chosen
     */
    C getCurrentChoice();

    void setValue(C choice);
}
