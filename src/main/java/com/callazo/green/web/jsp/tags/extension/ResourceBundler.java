/*
 * Looks up translated texts for a list of resource keys in one locale and returns them as a JSON
 * object string. extractResources returns null for a null or empty key array. Otherwise it builds
 * a resource pack from the extension class loader, looks up each key, and serialises the key–value
 * pairs with JSONWriter.
 */
package com.callazo.green.web.jsp.tags.extension;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.resources.ResourcePack;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.resources.ResourcePackFactory;

import java.io.File;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONWriter;

public class ResourceBundler {
    @NotNull
    private final ResourcePackFactory resourcePackFactory;
    @NotNull
    private final File extensionFile;
    @NotNull
    private final ClassLoader extensionClassloader;
    @NotNull
    private final Locale locale;

    public ResourceBundler(@NotNull ResourcePackFactory resourcePackFactory, @NotNull File extensionFile, @NotNull ClassLoader extensionClassloader, @NotNull Locale locale) {
        this.resourcePackFactory = resourcePackFactory;
        this.extensionFile = extensionFile;
        this.extensionClassloader = extensionClassloader;
        this.locale = locale;
    }

    @NotNull
    public Locale getLocale() {
        return locale;
    }

    public String extractResources(@Nullable String[] resourceKeys) {
        // shouldTranslate is true exactly when there are no keys, and in that case no resource
        // pack is created.
        if (shouldTranslate(resourceKeys)) return null;

        HashMap<String, String> translations = translateKeys(resourceKeys);
        return convertToJson(translations);
    }

    private boolean shouldTranslate(@Nullable String[] resourceKeys) {
        return resourceKeys == null || resourceKeys.length == 0;
    }

    private HashMap<String, String> translateKeys(@NotNull String[] resourceKeys) {
        // A LinkedHashMap keeps the keys in the order given, so the JSON lists them in that order.
        // A repeated key appears only once, at its first position.
        HashMap<String, String> translations = new LinkedHashMap<String, String>();

        // A new resource pack is created on every call, using the extension class loader.
        ResourcePack resourcePack = resourcePackFactory.create(true, extensionClassloader);

        for (String resourceKey : resourceKeys) {
            String value = resourcePack.lookupText(resourceKey, locale);
            translations.put(resourceKey, value);
        }

        return translations;
    }

    /**
     * For the keys title and ok the result has the form {"title":"…","ok":"…"}, with JSONWriter
     * quoting and escaping each string.
     */
    private String convertToJson(HashMap<String, String> translations) {
        StringWriter writer = new StringWriter();

        JSONWriter jsonWriter = new JSONWriter(writer);

        try {
            jsonWriter.object();

            for (String key : translations.keySet()) {
                jsonWriter.key(key);
                jsonWriter.value(translations.get(key));
            }

            jsonWriter.endObject();
        } catch (JSONException e) {
            // A writer error is printed and becomes a null result, which the helper's callers
            // handle the same way as having no keys.
            e.printStackTrace();
            return null;
        }

        return writer.toString();
    }
}
