/*
 * Checks that setLanguageFont adds a new relation for a locale that has none, and leaves unchanged
 * the font that a locale without a relation falls back to.
 */
package com.callazo.green.common.foundation.languages;

import org.junit.jupiter.api.Test;

import java.awt.Font;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LanguageFontRelationsTest {
    @Test
    void fontOfALanguageWithoutARelationGetsItsOwnRelation() {
        Font plain = new Font("SansSerif", Font.PLAIN, 12);
        Font bold = plain.deriveFont(Font.BOLD);
        LanguageFontRelations relations = new LanguageFontRelations(new LanguageFontRelation[]{new LanguageFontRelation(plain, Locale.GERMAN)});
        // Italian has no relation, so this is its fallback font, taken before the set so that the
        // later lookup can be compared with it.
        Font fallback = relations.getLanguagesFont(Locale.ITALIAN);

        relations.setLanguageFont(bold, Locale.JAPANESE);

        // The German relation plus the new Japanese one.
        assertEquals(2, relations.getLanguageFontRelations().length);
        assertEquals(bold, relations.getLanguagesFont(Locale.JAPANESE));
        assertEquals(fallback, relations.getLanguagesFont(Locale.ITALIAN));
    }
}
