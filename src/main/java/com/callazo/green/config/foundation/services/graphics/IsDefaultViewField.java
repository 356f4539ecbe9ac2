/*
 * A boolean editor field for marking a view as the default. When initializationComplete is called,
 * it reapplies the enabled state given to the constructor.
 */
package com.callazo.green.config.foundation.services.graphics;

import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicBooleanEditorField;

public class IsDefaultViewField extends BasicBooleanEditorField {
    private boolean canBeEnabled;

    public IsDefaultViewField(boolean enabled)
    {
        super(enabled);
        canBeEnabled = enabled;
    }

    protected void initializationComplete()
    {
        setEnabled(canBeEnabled);
    }
}
