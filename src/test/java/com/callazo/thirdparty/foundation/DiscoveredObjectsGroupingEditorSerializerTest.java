/*
 * Imports a discovery file with one device and one object into a grouping editor. That object goes
 * into a new group and its microblock symbol is cleared. The editor is then written to a JDOM
 * element and read into a second editor. Errors from the import, the write and the read all go
 * into one list, so its size after each step shows which step reported.
 */
package com.callazo.thirdparty.foundation;

import com.callazo.green.toolscommon.serialization.foundation.FileType;
import com.callazo.logicbuilder.foundation.FoundationPastLicenceCheck;
import com.callazo.thirdparty.foundation.services.ImportService;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A group member without a microblock symbol is saved without a symbol type and loads back with the
 * error reported, the rest of the group intact.
 */
class DiscoveredObjectsGroupingEditorSerializerTest
{
    @Test
    void memberWithoutSymbolIsSavedAndLoadedBack(@TempDir Path dir) throws Exception
    {
        // Both editors are built on the foundation field of this object.
        FoundationPastLicenceCheck logic = new FoundationPastLicenceCheck();
        File export = dir.resolve("site.discovery").toFile();
        Files.writeString(export.toPath(), "<discovery><device-list><device id=\"1001\" name=\"ahu-ctl\" description=\"AHU\" vendor-name=\"maker\" vendor-id=\"7\" location=\"roof\" model=\"m1\" discovery-date-time=\"2026.01.05 08:00:00\">"
                + "<object id=\"7\" name=\"Zone Temp\" description=\"zone temperature\" type=\"2\" discovery-date-time=\"2026.01.05 08:00:00\"/></device></device-list></discovery>");
        List<String> errors = new ArrayList<>();
        EditorDocument<DiscoveredObjectsGroupingEditor> document = new EditorDocument<>(new DiscoveredObjectsGroupingEditor(logic.foundation));
        // The interaction answers the open prompt with the file written above and collects import
        // errors; the empty list checked below shows the import reported none.
        ImportService.importDiscoveredObjects(document, new ImportService.ImportInteraction()
        {
            public File promptForFileToOpen(FileType[] allowedFileTypes) { return export; }
            public void reportError(String message) { errors.add(message); }
        });
        DiscoveredObjectsGroupingEditor editor = document.getEditor();
        // The new group's editor is completed with true at once, without a user in the loop.
        editor.addGroup(groupEditor -> groupEditor.editingComplete(true));
        // Every object of the first device, here the single Zone Temp object, becomes a member of
        // the first group.
        editor.addGroupMembers(editor.getGroups().get(0), editor.getDiscoveredObjectsLord().getAllDevices().get(0).getAllObjects());
        // Removes the symbol from the group's only member.
        editor.getGroups().get(0).getMembers().get(0).getGeneratorObjectInfo().setSymbolInternal(null);
        assertEquals(List.of(), errors);

        Element saved = new Element("root");
        new DiscoveredObjectsGroupingEditorSerializer().writeOut(editor, saved, errors::add);
        // Writing reports exactly one error for the member without a symbol, yet still fills the
        // saved element.
        assertEquals(1, errors.size());

        DiscoveredObjectsGroupingEditor loaded = new DiscoveredObjectsGroupingEditor(logic.foundation);
        new DiscoveredObjectsGroupingEditorSerializer().readIn(loaded, saved, errors::add);
        // Reading adds one more error, yet the group and its member still load; the member keeps
        // its discovered object and has no symbol.
        assertEquals(2, errors.size());
        assertEquals(1, loaded.getGroups().size());
        DiscoveredObjectGroupMember member = loaded.getGroups().get(0).getMembers().get(0);
        assertNull(member.getGeneratorObjectInfo().getSymbol());
        assertEquals("Zone Temp", member.getDiscoveredObject().getName());
    }
}
