/*
 * Writes a discovery export with one device and one object to a temporary folder, imports it into
 * a grouping editor document, then saves a filter editor without changes on a BasicFilter whose
 * empty type list means show nothing, and requires the list to stay empty.
 */
package com.callazo.thirdparty.foundation.filters.editor;

import com.callazo.green.toolscommon.serialization.foundation.FileType;
import com.callazo.logicbuilder.foundation.FoundationPastLicenceCheck;
import com.callazo.thirdparty.foundation.DiscoveredObjectsGroupingEditor;
import com.callazo.thirdparty.foundation.EditorDocument;
import com.callazo.thirdparty.foundation.filters.BasicFilter;
import com.callazo.thirdparty.foundation.services.ImportService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A filter whose empty type list shows nothing still shows nothing after its editor is saved
 * without changes.
 */
class BasicFilterEditorTest
{
    @Test
    void savingUnchangedKeepsAShowNothingFilter(@TempDir Path dir) throws Exception
    {
        FoundationPastLicenceCheck logic = new FoundationPastLicenceCheck();
        File export = dir.resolve("site.discovery").toFile();
        Files.writeString(export.toPath(), "<discovery><device-list><device id=\"1001\" name=\"ahu-ctl\" discovery-date-time=\"2026.01.05 08:00:00\">"
                + "<object id=\"7\" name=\"Zone Temp\" description=\"zone temperature\" type=\"2\" discovery-date-time=\"2026.01.05 08:00:00\"/></device></device-list></discovery>");
        EditorDocument<DiscoveredObjectsGroupingEditor> document = new EditorDocument<>(new DiscoveredObjectsGroupingEditor(logic.foundation));
        // reportError fails the test, so a parse or import problem stops it here instead of
        // showing up later as a wrong filter assertion.
        ImportService.importDiscoveredObjects(document, new ImportService.ImportInteraction()
        {
            public File promptForFileToOpen(FileType[] allowedFileTypes) { return export; }
            public void reportError(String message) { fail(message); }
        });
        BasicFilter filter = new BasicFilter();
        // Setting this flag to false is what makes the empty show-only list mean show nothing
        // rather than show all, and that is the case the save must keep.
        filter.setEmptyObjectTypesMeansShowAll(false);

        // editingComplete(true) returns whether the save was accepted, and the size check after it
        // fails if saving added any object type to the list.
        assertTrue(document.getEditor().editFilter(filter).editingComplete(true));
        assertEquals(0, filter.getShowOnlyObjectTypes().size());
    }
}
