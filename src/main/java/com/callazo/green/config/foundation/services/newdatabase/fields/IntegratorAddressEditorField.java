/*
 * Edits an integrator IP address and applies the IPAddressEditorField checks only when the caller
 * marks it required. The three-argument initialize stores that flag, and the two-argument form
 * throws, so it must not be used.
 */
package com.callazo.green.config.foundation.services.newdatabase.fields;

import com.callazo.green.config.foundation.properties.fields.advanced.IPAddressEditorField;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;

public class IntegratorAddressEditorField extends IPAddressEditorField
{
    private boolean isRequired;

    public IntegratorAddressEditorField(boolean isEnabled)
    {
        super(isEnabled, "Integrator", false);
    }

    public void initialize(String originalValue, PropertiesEditor propertiesEditor, boolean isRequired)
    {
        this.isRequired = isRequired;
        super.initialize(originalValue, propertiesEditor);
    }

    public void initialize(String originalValue, PropertiesEditor propertiesEditor)
    {
        throw new RuntimeException("Don't call this version!");
    }

    public EditorFieldError validate(String value)
    {
        // When the field is not required, any value is accepted, including an empty or malformed
        // one.
        if (!isRequired)
        {
            return null;
        }

        return super.validate(value);
    }
}
