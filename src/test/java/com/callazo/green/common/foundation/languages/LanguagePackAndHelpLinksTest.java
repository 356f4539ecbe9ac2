/*
 * Tests language packs and help links against the install/resources tree.
 * LangPackClassLoader.langPacks and HelpUtility.helpPropertiesDir are static, so restore puts back
 * the values saved when the test instance was built and clears the LanguageManager's cached list
 * of languages. The pack test zips the English pack source into a temporary directory and points
 * the loader there. It then checks that the language is listed and that one of its texts is
 * served.
 */
package com.callazo.green.common.foundation.languages;

import com.callazo.green.common.HelpUtility;
import com.callazo.green.common.LangPackClassLoader;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResourceImpl;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 22: the English language pack (zipped from install/resources/langpacks-src/lang_en) is
 * listed by the LanguageManager and its texts are served by the ResourceLordInstance; help links
 * come from the local helplinks.properties (install/resources/properties/help).
 */
class LanguagePackAndHelpLinksTest {

    /**
     * A relative path, so these tests have to run with the project root as the working directory.
     */
    private static final File INSTALL = new File("install/resources");

    /**
     * JUnit creates a new instance for each test method by default, so these fields hold the
     * values from before that test changes them.
     */
    private final File savedPacks = LangPackClassLoader.langPacks;
    private final File savedHelp = HelpUtility.helpPropertiesDir;

    @AfterEach
    void restore() {
        LangPackClassLoader.langPacks = savedPacks;
        HelpUtility.helpPropertiesDir = savedHelp;
        // Without this, the cache would keep the language list built from the temporary pack
        // directory.
        LanguageManager.resetAvailableLanguagesCache();
    }

    /**
     * Reads only the top level: each file becomes an entry named by its file name. listFiles
     * returns null when sourceDir does not exist, and the loop then throws.
     */
    private static void zipPack(File sourceDir, File pack) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
            for (File file : sourceDir.listFiles()) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    @Test
    void englishPackIsListedAndServesItsTexts(@TempDir File langpacks) throws Exception {
        zipPack(new File(INSTALL, "langpacks-src/lang_en"), new File(langpacks, "lang_en.pack"));
        LangPackClassLoader.langPacks = langpacks;
        // Clears any list cached before langPacks was changed.
        LanguageManager.resetAvailableLanguagesCache();

        // The pack has to appear among the available languages with the extension "en".
        assertTrue(LanguageManager.getLanguageManager().getAvailableLanguages().stream()
                .anyMatch(info -> info.getLangExt().equals("en")));

        ResourceLordInstance lord = new ResourceLordInstance();
        // Reads packs straight from the directory, separately from the LanguageManager listing
        // checked above.
        lord.addLanguagePackDirectory(langpacks);
        lord.loadLocaleResources(Locale.ENGLISH);
        assertEquals("Find and Replace", lord.getText(Locale.ENGLISH, "find-replace-title"));
    }

    @Test
    void namesThatNoPackHoldsGiveNoResource() {
        LangPackClassLoader loader = new LangPackClassLoader();
        // A properties file name and two bundle-style names all give null when no pack holds them.
        assertNull(loader.getResource("database.properties"));
        assertNull(loader.getResource("database_en"));
        assertNull(loader.getResource("com.callazo.database_en"));
    }

    @Test
    void timestampsFormatBeforeAnyLocaleChange() {
        // getSystemDateFormat must give a usable format here; a null result or an exception fails
        // the test.
        assertNotNull(LanguageManager.getSystemDateFormat().format(new Date()));
    }

    @Test
    void helpLinksComeFromTheLocalFileAndUnknownIdsAreMarked() {
        // Points help lookups at the local properties directory; restore resets it after the test.
        HelpUtility.helpPropertiesDir = new File(INSTALL, "properties/help");

        PropertyResourceImpl helpLinks = new PropertyResourceImpl(Locale.ENGLISH, "helplinks", null, true);

        assertEquals("help/index.html", helpLinks.lookup("help_main"));
        // An unknown id comes back wrapped in double asterisks instead of null, so a missing link
        // shows up.
        assertEquals("**nosuchid**", helpLinks.lookup("no.such.id"));
    }
}
