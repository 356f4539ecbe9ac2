package com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.resources.ResourcePack;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import org.jetbrains.annotations.NotNull;

/**
 * Looks texts up for one control definition in one language: in the product's language pack, or in
 * the resource pack the add-on ships.
 */
public class BasicResourceLookup implements ResourceLookupInternal {
    @NotNull
    private final ResourcePack resourcePack;
    @NotNull
    private final LanguageInfo languageInfo;

    public BasicResourceLookup(@NotNull ResourcePack resourcePack, @NotNull LanguageInfo languageInfo) {
        this.resourcePack = resourcePack;
        this.languageInfo = languageInfo;
    }

    @Override
    public String lookupTextFromWebCTRLLanguagePack(String id) {
        // Looks the id up in the product's language pack, not in the add-on's resources.
        return languageInfo.getText(id);
    }

    /**
     * Null when the add-on has no text under the id.
     */
    @Override
    public String lookupTextFromAddOn(String id) {
        // The add-on's texts are looked up in the locale of this lookup's language.
        return resourcePack.lookupText(id, languageInfo.getLocale());
    }
}
