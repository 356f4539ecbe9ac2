/*
 * A field for the system's name, behaving as a display-name field labelled "System Name".
 */
package com.callazo.green.config.foundation.services.newdatabase.fields;

import com.callazo.green.config.foundation.properties.fields.advanced.DisplayNameField;

public class SystemNameEditorField extends DisplayNameField
{
    public SystemNameEditorField(boolean isEnabled)
    {
        super(isEnabled);
    }

    @Override
    public String getFieldName()
    {
        return "System Name";
    }
}
