package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Base of the options fields: the subclass builds the options from the data that supplies them
 * and the initial value; selecting an option changes the value of the field.
 *
 * @param <O> type of the options
 * @param <S> type of the data the options are built from
 * @param <I> type of the initial value
 */
public abstract class AbstractOptionsEditorField<O extends AbstractOptionsEditorField.AbstractOption, S, I> extends AbstractEditorField
        implements OptionsEditorField<O>
{
    /**
     * An option of an options field; selecting it through setEnabled tells the field.
     */
    public abstract static class AbstractOption implements OptionsEditorField.Option
    {
        /**
         * The owner is told through optionChanged whenever setEnabled changes the state.
         */
        private final AbstractOptionsEditorField<?, ?, ?> owner;
        private final Object value;
        private boolean enabled;

        protected AbstractOption(AbstractOptionsEditorField<?, ?, ?> owner, Object value, boolean enabled)
        {
            this.owner = owner;
            this.value = value;
            this.enabled = enabled;
        }

        public Object getValue()
        {
            return value;
        }

        public boolean isEnabled()
        {
            return enabled;
        }

        public void setEnabled(boolean enabled)
        {
            if (this.enabled == enabled)
                return;
            // The state is set before the owner is told, so fireValueChanged already sees it.
            setEnabledWithoutNotification(enabled);
            owner.optionChanged();
        }

        protected void setEnabledWithoutNotification(boolean enabled)
        {
            this.enabled = enabled;
        }

        /**
         * @return whether the option is selected (checked); the same as isEnabled
         */
        public boolean isSelected()
        {
            return isEnabled();
        }

        public void setSelected(boolean selected)
        {
            setEnabled(selected);
        }

        public String toString()
        {
            return String.valueOf(value);
        }
    }

    /**
     * The list is internal and mutable; getOptions gives only a read-only view.
     */
    private List<O> options = new ArrayList<O>();
    private List<Object> originalSelection = new ArrayList<Object>();


    protected AbstractOptionsEditorField(boolean isEnabled)
    {
        super(isEnabled);
    }

    /**
     * @return the options built from the supplying data and the initial value
     */
    protected abstract List<O> buildOptionsList(S supplyData, I initialValue);

    /**
     * Builds the options and adds the field to the editor.
     */
    @SuppressWarnings("unchecked")
    public void initialize(S supplyData, I initialValue, PropertiesEditor propertiesEditor)
    {
        List<O> built = buildOptionsList(supplyData, initialValue);
        // The built list is copied; a null list gives no options.
        options = built == null ? new ArrayList<O>() : new ArrayList<O>(built);
        // The values of the options selected at start, in option order. hasMadeChanges compares
        // against them.
        originalSelection = getOptionValues(true);
        checkForErrors();
        if (propertiesEditor != null)
            propertiesEditor.add(this);
    }

    /**
     * Builds the options without supplying data or initial value.
     */
    public void initialize(PropertiesEditor propertiesEditor)
    {
        initialize(null, null, propertiesEditor);
    }

    void optionChanged()
    {
        fireValueChanged();
    }

    public List<O> getOptions()
    {
        return Collections.unmodifiableList(options);
    }

    /**
     * @return the values of the options (of the selected ones only when asked), typed as the
     *         caller needs them
     */
    @SuppressWarnings("unchecked")
    public <E> List<E> getOptionValues(boolean onlySelected)
    {
        // The cast is unchecked. If E does not match the real value type, the ClassCastException
        // surfaces where the caller uses an element.
        List<E> values = new ArrayList<E>();
        for (O option : options)
            if (!onlySelected || option.isEnabled())
                values.add((E) option.getValue());
        return values;
    }

    public boolean hasSelectedItem()
    {
        for (O option : options)
            if (option.isEnabled())
                return true;
        return false;
    }

    /**
     * @return true when every option is selected (also when there are none)
     */
    public boolean areAllItemsSelected()
    {
        // With no options this returns true.
        for (O option : options)
            if (!option.isEnabled())
                return false;
        return true;
    }

    public void selectAll()
    {
        setAll(true);
    }

    public void deselectAll()
    {
        setAll(false);
    }

    private void setAll(boolean select)
    {
        boolean changed = false;
        for (O option : options)
        {
            if (option.isEnabled() != select)
            {
                // Options are set without notifying, so a bulk change fires fireValueChanged once
                // instead of once per option.
                option.setEnabledWithoutNotification(select);
                changed = true;
            }
        }
        if (changed)
            fireValueChanged();
    }

    public void selectItems(Collection<?> values, boolean select)
    {
        boolean changed = false;
        for (O option : options)
        {
            // Values are matched with contains on the given collection, which must not be null.
            if (values.contains(option.getValue()) && option.isEnabled() != select)
            {
                option.setEnabledWithoutNotification(select);
                changed = true;
            }
        }
        if (changed)
            fireValueChanged();
    }

    public boolean hasMadeChanges()
    {
        // Lists are compared in order. Selecting an option and then deselecting it again counts as
        // no change.
        return !getOptionValues(true).equals(originalSelection);
    }

    /**
     * Tells the UIs to show the options again.
     */
    public void notifyUIStateUpdated()
    {
        editorFieldUIObserverLord.notifyStateUpdated();
    }

    protected EditorFieldError validate()
    {
        return null;
    }
}
