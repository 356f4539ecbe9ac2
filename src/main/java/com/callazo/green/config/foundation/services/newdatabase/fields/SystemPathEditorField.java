/*
 * A text field that accepts only an absolute path to an existing location, and refuses typed
 * characters found in INVALID_FILE_CHARACTERS.
 */
package com.callazo.green.config.foundation.services.newdatabase.fields;

import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class SystemPathEditorField extends AbstractTextEditorField
{
    public static final String INVALID_FILE_CHARACTERS = "<>\"|?*";

    public SystemPathEditorField(boolean enabled)
    {
        super(enabled);
    }

    /**
     * Returns null only for a non-blank, parseable, existing absolute path; blank text, a
     * malformed path and an existing relative path all fall through to the final error. For
     * example, an existing relative "logs" passes the existence check but not isAbsolute.
     */
    public EditorFieldError validate(String currentTextValue)
    {
        try
        {
            if (! currentTextValue.isBlank())
            {
                Path path = Paths.get(currentTextValue);

                if (! Files.exists(path))
                {
                    // Existence is checked before absoluteness, so a missing path reports this
                    // message rather than the generic one.
                    return new BasicEditorFieldError("Directory does not exist.", ErrorLevel.Fatal);
                }

                if (path.isAbsolute())
                    return null;
            }
        }
        catch (InvalidPathException exception)
        {
            // do nothing
        }

        return new BasicEditorFieldError("Please enter a valid absolute path.", ErrorLevel.Fatal);
    }

    public boolean isValidCharacter(char character)
    {
        // True unless the character is one of the six listed in INVALID_FILE_CHARACTERS.
        return INVALID_FILE_CHARACTERS.indexOf(character) < 0;
    }
}
