/*
 * Edits a gateway element number that is checked only when the caller marks it required at
 * initialization. The three-argument initialize stores that flag, and the two-argument form
 * throws, so it must not be used.
 */
package com.callazo.green.config.foundation.services.newdatabase.fields;

import com.callazo.green.config.foundation.ConfigNodeValidation;
import com.callazo.green.config.foundation.ConfigNodeValidationException;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractNumberEditorField;

public class GatewayElementNumberEditorField extends AbstractNumberEditorField
{
    /**
     * Stays false, meaning no checking, until the three-argument initialize sets it.
     */
    private boolean isRequired;

    public GatewayElementNumberEditorField(boolean enabled)
    {
        super(enabled);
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
        if (!isRequired)
        {
            // Only validate if required.
            return null;
        }

        try
        {
            // When the field is required, the value must pass
            // ConfigNodeValidation.validateCRMACAddress. A thrown ConfigNodeValidationException
            // becomes a Fatal error whose text is the exception's toString(), not only its
            // message.
            ConfigNodeValidation.validateCRMACAddress(value);
            return null;
        }
        catch (ConfigNodeValidationException e)
        {
            return new BasicEditorFieldError(e.toString(), ErrorLevel.Fatal);
        }
    }
}
