/*
 * Runs the generation path end to end. It writes a discovery export, imports it through
 * ImportService, makes one group holding the device's object, then runs
 * GenerateControlProgramService with a scripted interaction that sets the output folder and
 * accepts the properties. Import errors and the errors of the finished run go into one list, which
 * must be empty. Finally the test opens the generated equipment file as a zip and reads
 * source/source.xml with JDOM to check the microblock the object became.
 */
package com.callazo.thirdparty.foundation.generator;

import com.callazo.green.toolscommon.serialization.foundation.FileType;
import com.callazo.logicbuilder.foundation.FoundationPastLicenceCheck;
import com.callazo.thirdparty.foundation.DiscoveredObjectGroup;
import com.callazo.thirdparty.foundation.DiscoveredObjectsGroupingEditor;
import com.callazo.thirdparty.foundation.EditorDocument;
import com.callazo.thirdparty.foundation.services.ImportService;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A discovery export is imported, its analog value put in a group and one control program generated
 * for the group (m$mbav of install/resources/logicbuilder/microblocks/basic.mbs is the analog
 * value's symbol).
 */
class GenerateControlProgramServiceTest
{
    @Test
    void generatesOneProgramPerGroupFromDiscoveryExport(@TempDir Path dir) throws Exception
    {
        FoundationPastLicenceCheck logic = new FoundationPastLicenceCheck();
        // Errors are collected instead of failing at once, so the single assertion after
        // generation reports import and generation problems together.
        List<String> errors = new ArrayList<>();
        File export = dir.resolve("site.discovery").toFile();
        Files.writeString(export.toPath(), "<discovery><device-list><device id=\"1001\" name=\"ahu-ctl\" discovery-date-time=\"2026.01.05 08:00:00\">"
                + "<object id=\"7\" name=\"Zone Temp\" description=\"zone temperature\" type=\"2\" discovery-date-time=\"2026.01.05 08:00:00\"/></device></device-list></discovery>");

        EditorDocument<DiscoveredObjectsGroupingEditor> document = new EditorDocument<>(new DiscoveredObjectsGroupingEditor(logic.foundation));
        ImportService.importDiscoveredObjects(document, new ImportService.ImportInteraction()
        {
            public File promptForFileToOpen(FileType[] allowedFileTypes) { return export; }
            public void reportError(String message) { errors.add(message); }
        });
        DiscoveredObjectsGroupingEditor editor = document.getEditor();
        // The callback saves the new group editor with no changes, and since this is the only
        // group, get(0) below returns it.
        editor.addGroup(groupEditor -> groupEditor.editingComplete(true));
        DiscoveredObjectGroup group = editor.getGroups().get(0);
        // All objects of the only imported device, here the single object with id 7, become
        // members of the group.
        editor.addGroupMembers(group, editor.getDiscoveredObjectsLord().getAllDevices().get(0).getAllObjects());

        File generated = dir.resolve("out").toFile();
        // mkdir returns false if the folder exists or cannot be made, so this assertion guarantees
        // an empty destination.
        assertTrue(generated.mkdir());
        GenerateControlProgramService.generateControlPrograms(document, logic.foundation, logic.lord, logic.lord.getCurrentApplicationLanguageInfo(), new GenerateControlProgramService.Interaction()
        {
            public void promptUserForInformation(GenerateControlProgramsPropertiesEditor propertiesEditor)
            {
                // Pointing the destination field at the fresh folder is what puts
                // control_program.equipment where the zip check below opens it.
                propertiesEditor.getDestinationDirectoryEditorField().setFile(generated, null);
                assertTrue(propertiesEditor.editingComplete(true));
            }
            // One group with members gives one control program, so the run must announce exactly
            // 1.
            public void reportStartingGeneration(int totalControlPrograms) { assertEquals(1, totalControlPrograms); }
            public void reportAboutToGenerate(GroupInfoHolder groupInfoHolder, float currentProgress) { }
            public boolean hasCanceled() { return false; }
            // Each ErrorInfo is turned into text with toString and added to the same list as the
            // import errors.
            public void reportComplete(boolean canceled, List<GenerateControlProgramService.ErrorInfo> overallList) { errors.addAll(overallList.stream().map(Object::toString).toList()); }
        });
        assertEquals(List.of(), errors);

        try (ZipFile zip = new ZipFile(new File(generated, "control_program.equipment")))
        {
            Element source = new SAXBuilder().build(zip.getInputStream(zip.getEntry("source/source.xml"))).getRootElement();
            // Takes the root's DIR child whose reference-name is microblocks, failing through
            // orElseThrow if there is none, and then takes its first microblock child, which
            // stands for the grouped object.
            Element microblock = ((Element) source.getChildren("DIR").stream().filter(dirElement -> "microblocks".equals(((Element) dirElement).getAttributeValue("reference-name")))
                    .findFirst().orElseThrow()).getChild("microblock");
            assertEquals("m$mbav", microblock.getAttributeValue("definition"));
            // the object's instance number is the microblock's object id
            assertEquals("7", ((Element) microblock.getChild("value-set").getChildren("property").get(1)).getAttributeValue("value"));
        }
    }
}
