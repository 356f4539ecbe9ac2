package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;

/**
 * Base of the text fields: keeps the original and the current text, and checks each new text with
 * validate(String).
 */
public abstract class AbstractTextEditorField extends AbstractEditorField implements TextEditorField
{
    /**
     * When true, null is stored as "", so null and "" are the same value.
     */
    private final boolean convertNullToBlank;
    private String originalValue;
    private String value;

    /**
     * A field that keeps a null value as an empty text.
     */
    protected AbstractTextEditorField(boolean isEnabled)
    {
        this(isEnabled, true);
    }

    /**
     * @param isEnabled          whether the field may be edited
     * @param convertNullToBlank whether a null value is kept as an empty text
     */
    protected AbstractTextEditorField(boolean isEnabled, boolean convertNullToBlank)
    {
        super(isEnabled);
        this.convertNullToBlank = convertNullToBlank;
    }

    /**
     * Sets the value the field starts from; hasMadeChanges compares against it.
     */
    public void initialize(String value)
    {
        // The original value is converted the same way as later values, so hasMadeChanges compares
        // like with like.
        this.originalValue = convert(value);
        this.value = originalValue;
        checkForErrors();
    }

    /**
     * Sets the value the field starts from and adds the field to the editor.
     */
    @SuppressWarnings("unchecked")
    public void initialize(String value, PropertiesEditor editor)
    {
        initialize(value);
        // The editor must not be null here.
        editor.add(this);
    }

    private String convert(String value)
    {
        return value == null && convertNullToBlank ? "" : value;
    }

    @Override
    public String getValue()
    {
        return value;
    }

    public String getOriginalValue()
    {
        return originalValue;
    }

    @Override
    public boolean setValue(String value)
    {
        return setValueInternal(value, true);
    }

    /**
     * Sets the value and checks it; the value change observers are told only when asked (a field
     * showing a value worked out from other fields sets it without telling them).
     *
     * @return true if the value changed
     */
    protected boolean setValueInternal(String value, boolean notifyValueChangeObservers)
    {
        String newValue = convert(value);
        // An unchanged value returns false without checking or telling anyone.
        if (newValue == null ? this.value == null : newValue.equals(this.value))
        {
            return false;
        }
        this.value = newValue;
        if (notifyValueChangeObservers)
            fireValueChanged();
        else
            checkForErrors();
        return true;
    }

    public boolean hasMadeChanges()
    {
        return value == null ? originalValue != null : !value.equals(originalValue);
    }

    /**
     * @return the error of the given text, or null if it is acceptable
     */
    public EditorFieldError validate(String value)
    {
        return null;
    }

    /**
     * @return whether the character may be typed into the field; any by default
     */
    public boolean isValidCharacter(char c)
    {
        return true;
    }

    /**
     * @return whether every character of the text may be typed into the field (true for null)
     */
    public boolean hasOnlyValidCharacters(String value)
    {
        // This checks typed characters only, not the rules of validate; null passes.
        if (value != null)
            for (int i = 0; i < value.length(); i++)
                if (!isValidCharacter(value.charAt(i)))
                    return false;
        return true;
    }

    @Override
    protected EditorFieldError validate()
    {
        return validate(value);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + ": '" + value + "' " + dumpErrorForDebugPurposes();
    }
}
