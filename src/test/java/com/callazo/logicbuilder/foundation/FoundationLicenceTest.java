/*
 * Points the product directories at an empty temp folder so no licence exists there, creates a
 * Foundation with an observer that records startup errors and stage callbacks, runs initialize,
 * and checks that exactly one error was reported, definitions never loaded and no template marker
 * exists. The product directories are static shared state, so the earlier ones are put back in
 * finally.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.CJDirectory;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.StandardCJDirectory;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.foundation.contexts.EquipmentBuilderWebApplicationContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The logic tool's foundation (what the headless renderer opens, saves and compiles programs
 * with) stops at the licence check when no valid licence is installed.
 */
class FoundationLicenceTest
{
    @Test
    void startupStopsWithoutLicence(@TempDir Path base)
    {
        // Kept so the directories can be restored for later tests in the same JVM.
        CJDirectory previous = CJProductDirectories.getDirectories();
        CJProductDirectories.init(new StandardCJDirectory(base.toFile()));
        try
        {
            List<String> errors = new ArrayList<>();
            List<String> stages = new ArrayList<>();
            InternationalizationLord lord = new InternationalizationLord();
            Foundation foundation = new Foundation(new EquipmentBuilderWebApplicationContext());
            // Errors and stages go into separate lists so the test can tell a reported failure
            // from a stage that still ran.
            foundation.addFoundationObserver(new Foundation.FoundationObserver()
            {
                public void reportStartupError(String errorMessage) { errors.add(errorMessage); }
                public void startupComplete() { stages.add("startupComplete"); }
                public void definitionsLoaded() { stages.add("definitionsLoaded"); }
                public void shuttingDown() { stages.add("shuttingDown"); }
                public void shutdownComplete() { stages.add("shutdownComplete"); }
            }, false);

            // The asserts that follow rely on the observer being called before initialize returns.
            foundation.initialize(lord.getResourceLord(), lord.getLanguageFontRelations(), lord.getCurrentApplicationLanguageInfo(), false, null);

            // Printed so a failing run shows what was reported.
            System.out.println(errors + " " + stages);
            assertEquals(1, errors.size());
            assertFalse(stages.contains("definitionsLoaded"));
            assertNull(foundation.getTemplateMarker());
        }
        finally
        {
            // Runs even when an assert fails, so the temp folder never stays the product
            // directory.
            CJProductDirectories.init(previous);
        }
    }
}
