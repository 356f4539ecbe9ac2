/*
 * Edits the server BACnet device instance number and leaves its check to
 * ValidationService.validateObjectInstanceValue.
 */
package com.callazo.green.config.foundation.services.newdatabase.fields;

import com.callazo.green.config.foundation.services.ValidationService;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractNumberEditorField;

public class ServerBACnetDeviceInstanceNumberEditorField extends AbstractNumberEditorField
{
    public ServerBACnetDeviceInstanceNumberEditorField(boolean enabled)
    {
        super(enabled);
    }

    public String toString()
    {
        return "Server BACnet Device Instance: " + getValue();
    }

    public String getFieldName()
    {
        return "Server BACnet Device Instance";
    }

    public EditorFieldError validate(String value)
    {
        // Passes getFieldName as the name argument and returns the shared validator's result
        // unchanged, with null meaning the value is accepted.
        return ValidationService.validateObjectInstanceValue(getFieldName(), value);
    }
}
