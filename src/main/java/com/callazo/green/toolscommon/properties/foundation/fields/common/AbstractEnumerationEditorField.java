package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the enumeration fields: the choices are built by the subclass on first use (and again
 * after resetAvailableChoices), the value is the chosen choice. Values are set from the internal value or
 * from the text of a choice.
 *
 * @param <V> type of the internal value of a choice
 * @param <C> type of the choices
 */
public abstract class AbstractEnumerationEditorField<V, C extends EnumerationEditorField.EnumerationChoice<V>> extends AbstractEditorField
        implements EnumerationEditorField<V, C>
{
    /**
     * Null until first use. choiceList builds it, and resetAvailableChoices sets it back to null.
     */
    private List<C> choices;
    private C originalChoice;
    private C currentChoice;
    protected PropertiesEditor propertiesEditor;

    protected AbstractEnumerationEditorField(boolean isEnabled)
    {
        super(isEnabled);
    }

    /**
     * @return the choices offered, in the order shown
     */
    protected abstract List<C> buildChoiceList();

    /**
     * @return the choice of an internal value, or null
     */
    public abstract C createChoiceFromInternalValue(V value);

    /**
     * @return the choice of a text, or null
     */
    public abstract C createChoiceFromTextualValue(String value);

    /**
     * @return whether a value outside the choices may be entered
     */
    public boolean canEnterAnyValue()
    {
        return false;
    }

    public List<C> getChoices()
    {
        return choiceList();
    }

    /**
     * @return every choice, whatever getChoices shows
     */
    private List<C> choiceList()
    {
        if (choices == null)
        {
            List<C> built = buildChoiceList();
            // A null list from the subclass is kept as an empty list, so buildChoiceList is not
            // called again on each use.
            choices = built == null ? Collections.<C>emptyList() : built;
        }
        return choices;
    }

    /**
     * Builds the choices again on the next use and tells the UIs.
     */
    public void resetAvailableChoices()
    {
        choices = null;
        editorFieldUIObserverLord.notifyStateUpdated();
    }

    /**
     * Adds a choice to the end of the choices until they are built again, and tells the UIs.
     */
    protected void addAvailableChoice(C choice)
    {
        // The list is copied because it may be the unmodifiable empty list or the subclass's own
        // list. An added choice is lost when the choices are built again.
        List<C> list = new ArrayList<C>(choiceList());
        list.add(choice);
        choices = list;
        editorFieldUIObserverLord.notifyStateUpdated();
    }

    /**
     * @return whether the choice (by its value) is among the choices
     */
    public boolean containsChoice(C choice)
    {
        // Choices are compared by internal value, not by object. A choice made by
        // createChoiceFromInternalValue for a listed value counts as contained.
        return choice != null && getChoiceFromChoiceValue(choice.getValue()) != null;
    }

    /**
     * @return the listed choice standing for the internal value, or null
     */
    public C getChoiceFromChoiceValue(V value)
    {
        // choiceList searches every choice, even where a subclass narrows getChoices.
        for (C choice : choiceList())
            if (equals(value, choice))
                return choice;
        return null;
    }

    /**
     * @return whether the two internal values are the same; equals by default
     */
    protected boolean equals(V internalValue1, V internalValue2)
    {
        return internalValue1 == null ? internalValue2 == null : internalValue1.equals(internalValue2);
    }

    /**
     * @return whether the choice stands for the internal value
     */
    protected boolean equals(V internalValue, C choice)
    {
        return equals(internalValue, choice.getValue());
    }

    /**
     * @return the choice whose text is exactly the given one, or null
     */
    public C getExactChoice(String text)
    {
        for (C choice : choiceList())
            if (String.valueOf(choice).equals(text))
                return choice;
        return null;
    }

    public C getCurrentChoice()
    {
        return currentChoice;
    }

    /**
     * @return the internal value of the chosen choice, or null
     */
    public V getValueOfCurrentChoice()
    {
        return currentChoice == null ? null : currentChoice.getValue();
    }

    public void setValue(C choice)
    {
        setValueInternal(choice, true);
    }

    /**
     * Chooses the choice and checks it; the value change observers are told only when asked.
     *
     * @return true if the choice changed
     */
    protected boolean setValueInternal(C choice, boolean notifyValueChangeObservers)
    {
        // A choice with the same internal value as the current one is not taken, even if it is
        // another object. The method returns false and nobody is told.
        if (choice == null ? currentChoice == null : (currentChoice != null && sameValue(choice, currentChoice)))
            return false;
        currentChoice = choice;
        if (notifyValueChangeObservers)
            fireValueChanged();
        else
            checkForErrors();
        return true;
    }

    /**
     * @return the choice shown as the text, or one made from the text when none is
     */
    public C getChoice(String text)
    {
        C choice = text == null ? null : getExactChoice(text);
        // Text not among the choices goes to createChoiceFromTextualValue. Null text gives a null
        // choice.
        return choice == null && text != null ? createChoiceFromTextualValue(text) : choice;
    }

    /**
     * Chooses the choice shown as the text, or one made from the text when none is.
     *
     * @return the choice now chosen
     */
    public C setValue(String text)
    {
        C choice = getChoice(text);
        setValue(choice);
        return choice;
    }

    private boolean sameValue(C first, C second)
    {
        return equals(first.getValue(), second.getValue());
    }

    /**
     * Chooses the choice of the internal value (one made for it when it is not listed).
     */
    public void setValueFromInternalValue(V value)
    {
        C choice = getChoiceFromChoiceValue(value);
        // Only an unlisted non-null value gets a made choice. Null selects no choice.
        setValue(choice == null && value != null ? createChoiceFromInternalValue(value) : choice);
    }

    /**
     * Starts from the choice of the internal value; a value among the choices takes that choice.
     */
    public void initializeFromInternalValue(V value)
    {
        C choice = getChoiceFromChoiceValue(value);
        if (choice == null && value != null)
            choice = createChoiceFromInternalValue(value);
        initializeFromChoice(choice);
    }

    public void initializeFromInternalValue(V value, PropertiesEditor editor)
    {
        initializeFromInternalValue(value);
        addTo(editor);
    }

    /**
     * Starts from the given choice.
     */
    public void initializeFromChoice(C choice)
    {
        // Both choices are set without telling value change observers, so hasMadeChanges is false
        // right after this.
        originalChoice = choice;
        currentChoice = choice;
        checkForErrors();
    }

    public void initializeFromChoice(C choice, PropertiesEditor editor)
    {
        initializeFromChoice(choice);
        addTo(editor);
    }

    /**
     * Adds the field to the editor it is initialized for, which is kept to tell it of errors found
     * later.
     */
    @SuppressWarnings("unchecked")
    private void addTo(PropertiesEditor editor)
    {
        propertiesEditor = editor;
        // The editor must not be null here.
        editor.add(this);
    }

    public C getOriginalChoice()
    {
        return originalChoice;
    }

    /**
     * @return the internal value of the choice the field started from, or null
     */
    public V getOriginalChoiceValue()
    {
        return originalChoice == null ? null : originalChoice.getValue();
    }

    /**
     * Starts from the choice of the text.
     */
    public void initializeFromTextValue(String value)
    {
        C choice = value == null ? null : getExactChoice(value);
        if (choice == null && value != null)
            choice = createChoiceFromTextualValue(value);
        initializeFromChoice(choice);
    }

    public void initializeFromTextValue(String value, PropertiesEditor editor)
    {
        initializeFromTextValue(value);
        addTo(editor);
    }

    /**
     * @return whether the character may be typed, for fields where any value may be entered; any by
     *         default
     */
    public boolean isValidCharacter(char character)
    {
        return true;
    }

    public boolean hasMadeChanges()
    {
        // Both null means unchanged; only one null means changed.
        if (currentChoice == null || originalChoice == null)
            return currentChoice != originalChoice;
        return !sameValue(currentChoice, originalChoice);
    }

    /**
     * A choice outside the list is an error unless any value may be entered.
     */
    protected EditorFieldError validate()
    {
        // No choice at all is not an error here.
        if (currentChoice != null && !canEnterAnyValue() && !containsChoice(currentChoice))
            return new com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError("'" + currentChoice + "' is not one of the choices");
        return null;
    }

    public String toString()
    {
        return getClass().getSimpleName() + ": '" + currentChoice + "' " + dumpErrorForDebugPurposes();
    }
}
