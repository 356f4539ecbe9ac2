/*
 * Directory chooser for the system to open, valid only when the path names a system directory.
 */
package com.callazo.green.config.foundation.services.opendatabase.fields;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.advanced.FileEditorField;

import java.io.File;

public class SelectedSystemEditorField extends FileEditorField {
    public SelectedSystemEditorField(boolean enabled) {
        super(enabled, SelectionType.DirectoriesOnly, true, true, false, null);
    }

    public EditorFieldError validate(String value) {
        if ((value == null) || value.isBlank())
            return new BasicEditorFieldError("Database required");

        // Relative names are resolved under the systems directory, so "Demo" is checked as the
        // Demo folder there, while absolute paths are used as given; null is returned when the
        // path passes both checks.
        File file = new File(value);
        if (!file.isAbsolute())
            file = new File(CJProductDirectories.getSystemsDir(), value);

        if (!DatabaseProperties.doesFileRepresentSystem(file))
            return new BasicEditorFieldError("Not a system directory");

        return null;
    }
}
