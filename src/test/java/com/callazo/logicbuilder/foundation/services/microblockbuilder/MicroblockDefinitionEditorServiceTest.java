/*
 * Three tests open library definitions through the static editDefinition entry point and act on
 * the editor it returns. Each call passes a no-op first callback, a fresh ValidationOptions, a
 * null, an empty list, and the default value set identifier of the current application language.
 * Tests that write into WORKING_MICROBLOCK_DEFINITION_DIRECTORY delete the whole directory in a
 * finally block, so later tests and runs start without leftover definitions. importFromCbs answers
 * the import questions through an anonymous ImportInteraction that records each complaint as text,
 * so a failed import shows why in the assertion message.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.FoundationPastLicenceCheck;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The microblock builder's editing behind the licence check: a library definition is opened in
 * an editor, renamed (an illegal name is flagged fatal), and saved as a working definition that
 * the librarian then holds; Import Properties from CBS adds a definition's core properties from
 * install/resources/xmlfiles/cbs.xml, or mcbs.xml for a modeled block; a new definition beside an
 * empty library folder in the working directory still counts as unpublished.
 */
class MicroblockDefinitionEditorServiceTest
{
    @Test
    void openEditValidateAndSave() throws Exception
    {
        // Each test builds its own instance; its foundation gives the librarian and its lord gives
        // the language info for the value set identifier.
        FoundationPastLicenceCheck logic = new FoundationPastLicenceCheck();
        Librarian librarian = logic.foundation.getRootLibrarian();
        // The cast assumes the librarian returns a MicroblockDefinition for m$integ.
        MicroblockDefinition integ = (MicroblockDefinition) librarian.getDefinition("m$integ");
        try
        {
            MicroblockDefinitionEditor editor = MicroblockDefinitionEditorService.editDefinition(e -> { }, integ, librarian, true,
                    new MicroblockDefinitionEditorService.ValidationOptions(), null, List.of(),
                    new ValueSetIdentifierLord(logic.lord, logic.lord.getCurrentApplicationLanguageInfo()).getDefaultValueSetIdentifier());

            // The two names differ only in a space against an x, so the space alone moves the
            // level from NONE to FATAL.
            editor.setDefinitionName("m$integ 2");
            assertEquals(ErrorLevel.FATAL, editor.getDefinitionNameErrorLevel());
            editor.setDefinitionName("m$integx2");
            assertEquals(ErrorLevel.NONE, editor.getDefinitionNameErrorLevel());

            // The predicate passed to save answers true for every definition it is given.
            // Afterwards the file exists under the new name with reference-name rewritten, and the
            // librarian resolves the new name to a definition that kept the math type of m$integ.
            editor.save(definition -> true);
            File saved = new File(MicroblockDefinitionEditorService.WORKING_MICROBLOCK_DEFINITION_DIRECTORY, "m$integx2.xml");
            assertTrue(Files.readString(saved.toPath()).contains("reference-name=\"m$integx2\""));
            assertEquals("math", ((MicroblockDefinition) librarian.getDefinition("m$integx2")).getMicroblockType());
        }
        finally
        {
            // Deleting the whole working directory removes m$integx2.xml even when an assertion
            // fails, so it cannot leak into other tests.
            FileUtils.deleteDirectory(MicroblockDefinitionEditorService.WORKING_MICROBLOCK_DEFINITION_DIRECTORY);
        }
    }

    @Test
    void importPropertiesFromCbs() throws Exception
    {
        FoundationPastLicenceCheck logic = new FoundationPastLicenceCheck();
        Librarian librarian = logic.foundation.getRootLibrarian();
        // The comparison is order-sensitive, because importFromCbs lists the block's children in
        // the order they are iterated.
        assertEquals(List.of("interval=1", "rate=1"), importFromCbs(logic, librarian, "m$integ"));
        assertEquals(List.of("name=Analog Value", "object_id=1", "network_visible=true", "locked_value=0"), importFromCbs(logic, librarian, "m$mbav"));
    }

    @Test
    void definitionBesideAnEmptyLibraryFolderIsUnpublished() throws Exception
    {
        // The instance is not kept; only its construction is needed before the static directory is
        // used.
        new FoundationPastLicenceCheck();
        File working = MicroblockDefinitionEditorService.WORKING_MICROBLOCK_DEFINITION_DIRECTORY;
        try
        {
            // mkdirs returns false if the folder already exists, so a leftover library folder from
            // an earlier run also fails this assertion.
            assertTrue(new File(working, "library").mkdirs());
            // The file holds only an empty BLKD element, and the test expects even that to count
            // as an unpublished definition.
            Files.writeString(new File(working, "m$new.xml").toPath(), "<BLKD/>");
            assertTrue(MicroblockDefinitionEditorService.hasUnpublishedDefinitions());
        }
        finally
        {
            FileUtils.deleteDirectory(working);
        }
    }

    /** Import Properties, answered "from CBS" as in the builder's dialog; the core properties of the block, name=value. */
    private static List<String> importFromCbs(FoundationPastLicenceCheck logic, Librarian librarian, String definitionName)
    {
        MicroblockDefinitionEditor editor = MicroblockDefinitionEditorService.editDefinition(e -> { }, (MicroblockDefinition) librarian.getDefinition(definitionName),
                librarian, true, new MicroblockDefinitionEditorService.ValidationOptions(), null, List.of(),
                new ValueSetIdentifierLord(logic.lord, logic.lord.getCurrentApplicationLanguageInfo()).getDefaultValueSetIdentifier());
        List<String> problems = new ArrayList<>();
        // importProperties must return true; if it does not, the collected problems become the
        // failure message and show which callback fired.
        assertTrue(editor.importProperties(new MicroblockDefinitionEditor.ImportInteraction()
        {
            // The interaction always answers CBS, so no file prompt is needed;
            // promptForSingleDefinitionFile would answer null, meaning no file.
            public Answer whichTypeOfImport(String expectedReferenceName) { return Answer.CBS; }
            public void xmlDefinitionFileNotFound(File expectedLocationOfFile) { problems.add("not found: " + expectedLocationOfFile); }
            public void mustHaveAValidDefinitionNameForCBSImport() { problems.add("no name"); }
            public void definitionNotFound(String name, File sourceFile) { problems.add(name + " not in " + sourceFile); }
            public File promptForSingleDefinitionFile() { return null; }
            public void errorEncountered(String e) { problems.add(e); }
        }), problems.toString());
        // The imported properties sit under the default properties in a DIR node whose
        // reference-name is core, and under that in a BLKD node named after the definition; the
        // casts assume both nodes exist.
        Property block = (Property) ((Property) ((Property) editor.getDefaultProperties()).getChild("DIR", "reference-name", "core")).getChild("BLKD", "reference-name", definitionName);
        List<String> properties = new ArrayList<>();
        // Each child becomes reference-name=value, for example interval=1 for m$integ.
        for (Object property : block.getChildren())
            properties.add(((Property) property).getAttribute("reference-name") + "=" + ((Property) property).getAttribute("value"));
        return properties;
    }
}
