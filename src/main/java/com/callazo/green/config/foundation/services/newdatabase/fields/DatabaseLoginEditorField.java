/*
 * Text field for a database login that puts no limits on its content: validate reports no error
 * and every character is accepted.
 */
package com.callazo.green.config.foundation.services.newdatabase.fields;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;

public class DatabaseLoginEditorField extends AbstractTextEditorField
{
    public DatabaseLoginEditorField(boolean isEnabled)
    {
        super(isEnabled, true);
    }

    /**
     * A null result means no error, so any value passes, including an empty one.
     */
    public EditorFieldError validate(String value)
    {
        return null;
    }

    public boolean isValidCharacter(char character)
    {
        return true;
    }
}
