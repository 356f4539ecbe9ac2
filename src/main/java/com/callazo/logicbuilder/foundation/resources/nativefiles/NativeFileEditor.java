/*
 * Exposes a program's per-locale translation files through the TranslationEditor interface,
 * delegating parsing, lookup and writing to a NativeFileAssistant bound to one ResourceDirector.
 * Saving replaces the locale's whole file with the given map and removing deletes it. Both then
 * call setModified on the Modifiable supplied at construction.
 */
package com.callazo.logicbuilder.foundation.resources.nativefiles;

import com.callazo.addonsupport.logicbuilder.controlprogram.TranslationEditor;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.resources.Resource;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class NativeFileEditor implements TranslationEditor {
    private NativeFileAssistant nativeFileAssistant;
    private Modifiable modifiable;
    private ResourceDirector resourceDirector;

    public NativeFileEditor(
            NativeFileAssistant nativeFileAssistant,
            Modifiable modifiable,
            ResourceDirector resourceDirector) {
        this.nativeFileAssistant = nativeFileAssistant;
        this.modifiable = modifiable;
        this.resourceDirector = resourceDirector;
    }

    @Override
    @NotNull
    public Set<Locale> getExistingTranslationLocales() {
        return nativeFileAssistant.getExistingTranslationLocales(resourceDirector);
    }

    @Override
    @NotNull
    public Map<String, String> getTranslations(@NotNull Locale locale) {
        // A locale with no file yields a null resource, which getKeyValuePairsMap turns into an
        // empty map rather than null.
        Resource internationalizationResource = nativeFileAssistant.getInternationalizationResource(
                resourceDirector, locale);
        return nativeFileAssistant.getKeyValuePairsMap(internationalizationResource);
    }

    public void saveTranslations(
            @NotNull Map<String, String> translations,
            @NotNull Locale locale) {
        // An empty map produces empty file text, in which case the assistant leaves any existing
        // file for the locale untouched.
        List<ResourceKeyValue> resourceKeyValues = nativeFileAssistant.convertToResourceKeyValueList(translations);
        nativeFileAssistant.overwriteInternationalizedResource(
                locale,
                resourceKeyValues,
                resourceDirector);
        modifiable.setModified(false, Modifiable.OTHER);
    }

    public void removeTranslations(@NotNull Locale locale) {
        Resource resource = nativeFileAssistant.getInternationalizationResource(
                resourceDirector,
                locale);
        // There is nothing to delete when no file exists for the locale, so the modified flag is
        // left alone too.
        if (resource == null) {
            return;
        }
        resourceDirector.removeResource(resource);
        modifiable.setModified(false, Modifiable.OTHER);
    }
}
