/*
 * Checks that importing an ini file that holds no choice lists returns false, reports exactly one
 * error and leaves the category choices as they were. The editor comes from the ChoiceService over
 * the foundation's choice lord. The anonymous interaction answers the file prompt with a temporary
 * file and records every error it is given.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.LicensedState;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.FoundationPastLicenceCheck;
import com.callazo.logicbuilder.foundation.choice.Choice;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Importing the user's choice lists from an EMS ini file behind the licence check (a logic tool
 * licence of version 8.0), with the lists the tool starts from
 * (install/resources/logicbuilder/user-defined-types-defaults.xml).
 */
class ChoiceServiceTest
{
    @Test
    void fileWithoutChoicesLeavesTheListsAsTheyWere(@TempDir Path dir) throws Exception
    {
        LicensedState.begin("WC", "LB", "8.0");
        FoundationPastLicenceCheck logic = new FoundationPastLicenceCheck();
        ChoiceEditor editor = logic.foundation.getServiceDirector().getService(ChoiceService.class).createChoiceEditor(logic.foundation.getChoiceLord());
        // The categories are copied, so the final comparison does not depend on whether getChoices
        // returns a live list.
        List<Choice> categories = new ArrayList<>(editor.getChoices(ChoiceEditor.UserChoice.Category));
        // The starting list must not be empty, because an import that cleared the lists would
        // otherwise still pass the final equality check.
        assertFalse(categories.isEmpty());

        // The file has only a Network section, so the import has nothing to bring in.
        File ini = Files.writeString(dir.resolve("EMS_1.ini"), "[Network]\nport=47808\n").toFile();
        List<String> errors = new ArrayList<>();
        assertFalse(editor.importEMSIni(new ChoiceService.ImportEMSIniFileInteraction()
        {
            public File promptForINIFile() { return ini; }
            public void reportError(String message) { errors.add(message); }
            public LanguageInfo getLanguageInfo() { return logic.lord.getCurrentApplicationLanguageInfo(); }
            public void importWasCanceled() { }
        }));
        assertEquals(List.of("Nothing was found to import"), errors);
        assertEquals(categories, editor.getChoices(ChoiceEditor.UserChoice.Category));
    }
}
