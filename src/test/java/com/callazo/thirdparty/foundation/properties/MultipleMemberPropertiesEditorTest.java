/*
 * Imports an export with two objects of type values 2 and 5 on one device, puts both in one group
 * and clears each member's symbol through setSymbolInternal. It then opens the editor for several
 * members at once in the current application language, saves it, and requires the save to succeed
 * with every symbol still null.
 */
package com.callazo.thirdparty.foundation.properties;

import com.callazo.green.toolscommon.serialization.foundation.FileType;
import com.callazo.logicbuilder.foundation.FoundationPastLicenceCheck;
import com.callazo.thirdparty.foundation.DiscoveredObjectGroupMember;
import com.callazo.thirdparty.foundation.DiscoveredObjectsGroupingEditor;
import com.callazo.thirdparty.foundation.EditorDocument;
import com.callazo.thirdparty.foundation.services.ImportService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Members of different object types, none with a symbol, are edited together: the symbol is left
 * as each member has it and the edit can be saved.
 */
class MultipleMemberPropertiesEditorTest
{
    @Test
    void membersOfDifferentTypesWithoutSymbolCanBeSaved(@TempDir Path dir) throws Exception
    {
        FoundationPastLicenceCheck logic = new FoundationPastLicenceCheck();
        File export = dir.resolve("site.discovery").toFile();
        // Two objects with different type values on one device give the multi-member editor
        // members that share no object type.
        Files.writeString(export.toPath(), "<discovery><device-list><device id=\"1001\" name=\"ahu-ctl\" discovery-date-time=\"2026.01.05 08:00:00\">"
                + "<object id=\"7\" name=\"Zone Temp\" description=\"zone temperature\" type=\"2\" discovery-date-time=\"2026.01.05 08:00:00\"/>"
                + "<object id=\"8\" name=\"Fan\" description=\"fan status\" type=\"5\" discovery-date-time=\"2026.01.05 08:00:00\"/></device></device-list></discovery>");
        EditorDocument<DiscoveredObjectsGroupingEditor> document = new EditorDocument<>(new DiscoveredObjectsGroupingEditor(logic.foundation));
        ImportService.importDiscoveredObjects(document, new ImportService.ImportInteraction()
        {
            public File promptForFileToOpen(FileType[] allowedFileTypes) { return export; }
            public void reportError(String message) { fail(message); }
        });
        DiscoveredObjectsGroupingEditor editor = document.getEditor();
        editor.addGroup(groupEditor -> groupEditor.editingComplete(true));
        // Every object of the device goes into the only group, so the members list below has two
        // entries.
        editor.addGroupMembers(editor.getGroups().get(0), editor.getDiscoveredObjectsLord().getAllDevices().get(0).getAllObjects());
        List<DiscoveredObjectGroupMember> members = editor.getGroups().get(0).getMembers();
        // Clearing each symbol directly on the generator info sets up the no-symbol case before
        // any editor is opened.
        members.forEach(member -> member.getGeneratorObjectInfo().setSymbolInternal(null));

        MultipleMemberPropertiesEditor propertiesEditor = editor.createMultipleGroupMembersEditor(members, logic.lord.getCurrentApplicationLanguageInfo());
        // Saving must succeed even though the members differ in type, and the loop then checks
        // that the editor wrote no symbol into any member.
        assertTrue(propertiesEditor.editingComplete(true));
        for (DiscoveredObjectGroupMember member : members)
            assertNull(member.getGeneratorObjectInfo().getSymbol());
    }
}
