/*
 * Edits the starting base device instance number and leaves validation to
 * ValidationService.validateServerId.
 */
package com.callazo.green.config.foundation.services.newdatabase.fields;

import com.callazo.green.config.foundation.services.ValidationService;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractNumberEditorField;

public class StartingBaseDeviceInstanceNumberEditorField extends AbstractNumberEditorField
{
    public StartingBaseDeviceInstanceNumberEditorField(boolean enabled)
    {
        super(enabled);
    }

    public String toString()
    {
        return "Starting Base Device Instance: " + getValue();
    }

    public String getFieldName()
    {
        // Unlike the toString label, this name ends in "Number".
        return "Starting Base Device Instance Number";
    }

    public EditorFieldError validate(String value)
    {
        // The field name goes to the shared validator along with the value, and its error, or null
        // when the value is valid, is returned as it is.
        return ValidationService.validateServerId(getFieldName(), value);
    }
}
