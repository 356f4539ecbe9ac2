/*
 * Edits the starting base network number and validates it through
 * ValidationService.validateNetworkNumber.
 */
package com.callazo.green.config.foundation.services.newdatabase.fields;

import com.callazo.green.config.foundation.services.ValidationService;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractNumberEditorField;

public class StartingBaseNetworkNumberEditorField extends AbstractNumberEditorField
{
    public StartingBaseNetworkNumberEditorField(boolean enabled)
    {
        super(enabled);
    }

    public String toString()
    {
        return "Starting Base Network Number: " + getValue();
    }

    public String getFieldName()
    {
        return "Starting Base Network Number";
    }

    public EditorFieldError validate(String value)
    {
        EditorFieldError error = null;
        // The two nulls, 1 and false are fixed arguments of the shared check, and it returns an
        // ErrorInfo only when there is a problem.
        ValidationService.ErrorInfo errorInfo = ValidationService.validateNetworkNumber(getFieldName(), value, null, null, 1, false);
        // A null ErrorInfo means the value passed, so error stays null; otherwise its
        // EditorFieldError is unwrapped and returned.
        if (errorInfo != null)
        {
            error =  errorInfo.getError();
        }
        return error;
    }
}
