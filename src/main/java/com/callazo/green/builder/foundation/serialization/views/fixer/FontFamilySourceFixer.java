/*
 * Rewrites style font-family values from Arial to Arial Unicode MS in the static-traits list of
 * graphic and Express area views. It runs as a SourceFixer on the raw JDOM tree. Its ID is what
 * SourceFixerRunner records so it is not run twice on the same file.
 */
package com.callazo.green.builder.foundation.serialization.views.fixer;

import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.view.ViewType;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;

import java.util.List;
import java.util.Locale;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes sure the shared fonts use the right Unicode font family.
 */
public class FontFamilySourceFixer implements SourceFixer {

    /**
     * Changing this id makes files that recorded the old id get the fix again; only exact Arial
     * values are touched, so a rerun changes nothing.
     */
    public static final String ID = "font-family";

    private static LanguageFontRelations languageFontRelations;

    public static void initialize(LanguageFontRelations languageFontRelations) {
        FontFamilySourceFixer.languageFontRelations = languageFontRelations;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void fix(@NotNull Element rootElement, @Nullable ViewType viewType) {
        // A null viewType equals neither type, so it also returns without changes.
        if( viewType != ViewType.graphic && viewType != ViewType.expressArea) {
            return;
        }
        Element staticTraitsListElement = rootElement.getChild("static-traits", CJVSerializer.XMLNS);
        if (staticTraitsListElement==null) {
            return;
        }
        List<?> styles = staticTraitsListElement.getChildren("style", CJVSerializer.XMLNS);
        for (Object o : styles) {
            Element element = (Element)o;
            String existingValue = element.getAttributeValue("font-family");
            // Exact, case-sensitive match: "arial" or "Arial Black" are left alone.
            if ("Arial".equals(existingValue)) {
                element.setAttribute("font-family", "Arial Unicode MS");
            }
        }
    }

    Locale getLocaleFromString(String language) {
        return LanguageManager.createLocaleFromString(language);
    }

}
