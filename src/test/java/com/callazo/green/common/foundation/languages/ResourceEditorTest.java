/*
 * Checks two ResourceEditor behaviours. Adding new text under a key that already exists must
 * replace the resource, with no error and no second entry. Text saved to a resource file in a
 * temporary folder must read back unchanged, including the spaces around the {0} and {1}
 * placeholders.
 */
package com.callazo.green.common.foundation.languages;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ResourceEditorTest {
    @Test
    void changedTextOfAKeyReplacesItsResource(@TempDir Path dir) {
        List<String> errors = new ArrayList<>();
        // Any error the editor reports is collected here, so the test can require that none
        // occurred.
        ResourceEditor editor = new ResourceEditor(errors::add);
        File file = dir.resolve("en.xml").toFile();

        editor.addResource("Open", "menu.open", null, "menu", file);
        editor.addResource("Open file", "menu.open", null, "menu", file);

        assertEquals(List.of(), errors);
        assertEquals(1, editor.getResourceCount());
        assertEquals("Open file", editor.getResourceFromKey("menu.open").getText());
    }

    @Test
    void savedTextKeepsTheSpacesAroundArguments(@TempDir Path dir) {
        ResourceEditor editor = new ResourceEditor();
        File file = dir.resolve("en.xml").toFile();
        editor.addResource("Copied {0} of {1} files", "copy.progress", null, "copy", file);
        editor.saveResources();

        // A second editor knows nothing from memory, so its text has to come from the file that
        // was saved.
        ResourceEditor reopened = new ResourceEditor();
        reopened.openResourceDirectory(dir.toFile());

        assertEquals("Copied {0} of {1} files", reopened.getResourceFromKey("copy.progress").getText());
    }
}
