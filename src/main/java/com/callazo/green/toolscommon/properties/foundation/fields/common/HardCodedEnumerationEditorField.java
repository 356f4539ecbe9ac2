package com.callazo.green.toolscommon.properties.foundation.fields.common;

import java.util.ArrayList;
import java.util.List;

/**
 * An enumeration field over a fixed set of values (for example the constants of an enum), each
 * shown by its toString.
 */
public class HardCodedEnumerationEditorField<V> extends AbstractEnumerationEditorField<V, HardCodedEnumerationEditorField.Choice<V>>
{
    /**
     * The choice of one value.
     */
    public static class Choice<V> implements EnumerationEditorField.EnumerationChoice<V>
    {
        private final V value;

        public Choice(V value)
        {
            this.value = value;
        }

        public V getValue()
        {
            return value;
        }

        public String toString()
        {
            return String.valueOf(value);
        }
    }

    private final V[] values;

    public HardCodedEnumerationEditorField(boolean isEnabled, V[] values)
    {
        super(isEnabled);
        // Cloned, so later changes to the caller's array do not change the choices offered. A null
        // array fails here.
        this.values = values.clone();
    }

    protected List<Choice<V>> buildChoiceList()
    {
        List<Choice<V>> choices = new ArrayList<Choice<V>>();
        // Every call builds new Choice objects. Choice does not override equals, so two choices of
        // the same value are different objects.
        for (V value : values)
            choices.add(new Choice<V>(value));
        return choices;
    }

    public Choice<V> createChoiceFromInternalValue(V value)
    {
        return new Choice<V>(value);
    }

    /**
     * @return the choice whose value shows as the text, or null
     */
    public Choice<V> createChoiceFromTextualValue(String text)
    {
        // Matches by shown text. When two values show the same text, the first in the array wins;
        // a null text never matches.
        for (V value : values)
            if (String.valueOf(value).equals(text))
                return new Choice<V>(value);
        return null;
    }
}
