/*
 * Builds a ResourceLordInstance from a temporary directory that holds English and German
 * texts_*.properties files, loads German, and wraps it together with a German font relation in a
 * LanguageInfo. The tests then look texts up through getText: with an argument filled into {0},
 * without arguments left raw, from English when German lacks the key, and null for a key that
 * neither file has.
 */
package com.callazo.green.common.foundation.languages;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Texts are found by key in the language of the LanguageInfo, from plain properties files of a
 * resource directory; a key the language lacks comes from the default language (English).
 */
class LanguageInfoTest {

    /**
     * Writes the text as UTF-8 bytes, replacing any existing file.
     */
    private static void write(File file, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static LanguageInfo germanInfo(File resources) throws Exception {
        write(new File(resources, "texts_en.properties"), "greeting=Hello {0}\nonly-english=Only in English\n");
        write(new File(resources, "texts_de.properties"), "greeting=Hallo {0}\n");
        ResourceLordInstance lord = new ResourceLordInstance();
        // The setup order used here: add the directory, call initialize, then load the German
        // resources.
        lord.addResourceDirectory(resources);
        lord.initialize();
        lord.loadLocaleResources(Locale.GERMAN);
        return new LanguageInfo(lord, new LanguageFontRelation(new Font("Dialog", Font.PLAIN, 12), Locale.GERMAN));
    }

    @Test
    void textOfTheKeyInTheLanguageWithItsArguments(@TempDir File resources) throws Exception {
        LanguageInfo german = germanInfo(resources);

        // Without arguments, the placeholder {0} is returned unformatted.
        assertEquals("Hallo {0}", german.getText("greeting"));
        // With one argument, Welt fills {0}.
        assertEquals("Hallo Welt", german.getText("greeting", "Welt"));
    }

    @Test
    void missingTextComesFromEnglishAndAnUnknownKeyGivesNull(@TempDir File resources) throws Exception {
        LanguageInfo german = germanInfo(resources);

        assertEquals("Only in English", german.getText("only-english"));
        // A key found in neither file gives null, rather than the key itself or an exception.
        assertNull(german.getText("no-such-key"));
    }
}
