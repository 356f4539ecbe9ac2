package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.FoundationPastLicenceCheck;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The microblock builder's editing behind the licence check: a library definition is opened in
 * an editor, renamed (an illegal name is flagged fatal), and saved as a working definition that
 * the librarian then holds.
 */
class MicroblockDefinitionEditorServiceTest
{
    @Test
    void openEditValidateAndSave() throws Exception
    {
        FoundationPastLicenceCheck logic = new FoundationPastLicenceCheck();
        Librarian librarian = logic.foundation.getRootLibrarian();
        MicroblockDefinition integ = (MicroblockDefinition) librarian.getDefinition("m$integ");
        try
        {
            MicroblockDefinitionEditor editor = MicroblockDefinitionEditorService.editDefinition(e -> { }, integ, librarian, true,
                    new MicroblockDefinitionEditorService.ValidationOptions(), null, List.of(),
                    new ValueSetIdentifierLord(logic.lord, logic.lord.getCurrentApplicationLanguageInfo()).getDefaultValueSetIdentifier());

            editor.setDefinitionName("m$integ 2");
            assertEquals(ErrorLevel.FATAL, editor.getDefinitionNameErrorLevel());
            editor.setDefinitionName("m$integx2");
            assertEquals(ErrorLevel.NONE, editor.getDefinitionNameErrorLevel());

            editor.save(definition -> true);
            File saved = new File(MicroblockDefinitionEditorService.WORKING_MICROBLOCK_DEFINITION_DIRECTORY, "m$integx2.xml");
            assertTrue(Files.readString(saved.toPath()).contains("reference-name=\"m$integx2\""));
            assertEquals("math", ((MicroblockDefinition) librarian.getDefinition("m$integx2")).getMicroblockType());
        }
        finally
        {
            FileUtils.deleteDirectory(MicroblockDefinitionEditorService.WORKING_MICROBLOCK_DEFINITION_DIRECTORY);
        }
    }
}
