package com.callazo.green.toolscommon.properties.foundation.fields.advanced;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;
import com.callazo.green.toolscommon.utility.foundation.ReferenceNameValidator;

/**
 * A reference name field: only the characters of reference names may be typed, and the content
 * rules of reference names (length, characters, global marker) are checked. Subclasses add the
 * uniqueness check through their own validator.
 */
public class ReferenceNameField extends AbstractTextEditorField
{
    private static final String DEFAULT_FIELD_NAME = "Reference Name";

    private final String fieldName;
    protected ReferenceNameValidator referenceNameValidator;

    public ReferenceNameField(boolean isEnabled)
    {
        this(DEFAULT_FIELD_NAME, isEnabled);
    }

    public ReferenceNameField(String fieldName, boolean isEnabled)
    {
        super(isEnabled, true);
        this.fieldName = fieldName;
        // This runs during construction, so an override of createReferenceNameValidator or
        // allowsGlobalReferenceNames is called before subclass fields are set. Such an override
        // must not rely on them.
        referenceNameValidator = createReferenceNameValidator();
    }

    /**
     * @return the validator of the field; subclasses give one that also checks uniqueness
     */
    protected ReferenceNameValidator createReferenceNameValidator()
    {
        return new ReferenceNameValidator(getFieldName(), allowsGlobalReferenceNames());
    }

    protected ReferenceNameValidator getReferenceNameValidator()
    {
        return referenceNameValidator;
    }

    /**
     * @return whether a name starting with the global marker '#' is allowed
     */
    protected boolean allowsGlobalReferenceNames()
    {
        return false;
    }

    protected String getFieldName()
    {
        // A null name given to the constructor falls back to the default name.
        return fieldName == null ? DEFAULT_FIELD_NAME : fieldName;
    }

    public boolean isValidCharacter(char c)
    {
        return referenceNameValidator.isValidCharacter(c);
    }

    public EditorFieldError validate(String value)
    {
        return referenceNameValidator.validateReferenceNameContent(value);
    }

    /**
     * Checks the current value again, including what subclasses check; the error is kept.
     */
    public EditorFieldError validateUniqueness()
    {
        // This stores the error without telling the UIs, unlike checkForErrors. Callers that need
        // the UI refreshed must do so themselves.
        error = validate(getValue());
        return error;
    }
}
