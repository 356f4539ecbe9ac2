/*
 * Keeps one LanguageValueMap per Locale, and all locales share one key space. A key is created
 * once, through addLanguageValue, and can then be given a value in any locale through
 * updateLanguageValue. Reading or updating a locale that has no map creates an empty one.
 * cleanupInactiveLanguageValues drops every key that no tag, group, rule or namespace of a
 * SemanticsProvider refers to, in all locales. Public methods hold the lock around shared state.
 * The private helpers assume the caller already holds it.
 */
package com.callazo.green.semantics.language;

import com.callazo.green.semantics.SemanticsProvider;
import com.callazo.green.semantics.groups.SemanticGroup;
import com.callazo.green.semantics.groups.SemanticGroupImpl;
import com.callazo.green.semantics.namespace.SemanticNamespace;
import com.callazo.green.semantics.namespace.SemanticNamespaceImpl;
import com.callazo.green.semantics.rules.SemanticRule;
import com.callazo.green.semantics.rules.SemanticRuleImpl;
import com.callazo.green.semantics.serialization.Archivable;
import com.callazo.green.semantics.tags.SemanticTag;
import com.callazo.green.semantics.tags.SemanticTagImpl;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * LanguageValue Store.
 *
 */
@Component
@Scope("prototype")
public class LanguageValueStore implements Archivable {

    public static final String LANGUAGEMAP_DIRECTORY_NAME = "languages/";
    /**
     * Guards languageValueMaps. Java monitors are reentrant, so helpers that call
     * getAllLanguageValueMaps can take the lock again while it is already held.
     */
    private final Object lock = new Object();
    @JsonProperty
    private final HashMap<Locale, LanguageValueMap> languageValueMaps = new HashMap<>();

    /**
     * Creates the locale's map if it is missing. The key is unique across all locales, not just
     * this one.
     */
    @NotNull
    public LanguageValueKey addLanguageValue(Locale locale, String value) {
        synchronized (lock) {
            LanguageValueMap languageValueMap = getLanguageValueMap(locale);
            LanguageValueKey languageValueKey = createLanguageValueKey();
            languageValueMap.add(languageValueKey, value);
            return languageValueKey;
        }
    }

    @Override
    public boolean isEmpty() {
        return languageValueMaps.isEmpty();
    }

    @Override
    @NotNull
    public String getArchiveName() {
        return LANGUAGEMAP_DIRECTORY_NAME;
    }

    public boolean isSupportedLanguage(Locale locale) {
        synchronized (lock) {
            // Only a read; unlike getLanguageValueMap, this check never creates a map for the
            // locale.
            return languageValueMaps.keySet().contains(locale);
        }
    }

    /**
     * This has a side effect: asking for an unknown locale registers a new empty map, which makes
     * isSupportedLanguage return true afterwards.
     */
    private LanguageValueMap getLanguageValueMap(Locale locale) {
        if (isCurrentlySupportedLanguage(locale)) {
            return languageValueMaps.get(locale);
        } else {
            return createLanguageValueMap(locale);
        }
    }

    @NotNull
    private LanguageValueMap createLanguageValueMap(Locale locale) {
        LanguageValueMap languageValueMap = new LanguageValueMap(locale);
        languageValueMaps.put(locale, languageValueMap);
        return languageValueMap;
    }

    private boolean isCurrentlySupportedLanguage(Locale locale) {
        return languageValueMaps.keySet().contains(locale);
    }

    public void updateLanguageValue(Locale locale, String stringKey, String value) {
        updateLanguageValue(locale, new LanguageValueKey(stringKey), value);
    }

    public void updateLanguageValue(Locale locale, LanguageValueKey languageValueKey, String value) {
        synchronized (lock) {
            // A key that no locale contains is silently ignored. So this method can translate
            // existing keys into a new locale, but it can never create a key.
            if (getMappedKeys().contains(languageValueKey)) {
                LanguageValueMap languageValueMap = getLanguageValueMap(locale);
                languageValueMap.update(languageValueKey, value);
            }
        }
    }

    public LanguageValue getLanguageValue(Locale locale, String languageValueKey) {
        return getLanguageValue(locale, new LanguageValueKey(languageValueKey));
    }

    public LanguageValue getLanguageValue(Locale locale, LanguageValueKey languageValueKey) {
        synchronized (lock) {
            // Even a plain read registers an empty map for an unknown locale, through
            // getLanguageValueMap.
            LanguageValueMap languageValueMap = getLanguageValueMap(locale);
            return languageValueMap.get(languageValueKey);
        }
    }

    public void addSupportedLanguage(@NotNull LanguageValueMap languageValueMap) {
        synchronized (lock) {
            // Replaces any map already held for the same locale.
            languageValueMaps.put(languageValueMap.getLanguage(), languageValueMap);
        }
    }

    @NotNull
    public List<LanguageValueMap> getAllLanguageValueMaps() {
        synchronized (lock) {
            // Returns a snapshot copy, so the list does not follow later changes to the set of
            // locales. The maps in it are still the live instances.
            return Collections.unmodifiableList(new ArrayList<>(languageValueMaps.values()));
        }
    }

    @NotNull
    private LanguageValueKey createLanguageValueKey() {
        // The search starts at the number of distinct keys and counts up until it finds a free
        // name. For example, with lvkey0 and lvkey2 in use, size is 2, lvkey2 is taken, so the
        // result is lvkey3.
        int keySuffix = getMappedKeys().size();
        LanguageValueKey newLanguageValueKey = new LanguageValueKey("lvkey" + keySuffix);
        while (getMappedKeys().contains(newLanguageValueKey)) {
            keySuffix++;
            newLanguageValueKey.setKey("lvkey" + keySuffix);
        }
        return newLanguageValueKey;
    }

    @NotNull
    private Set<LanguageValueKey> getMappedKeys() {
        // Takes the union of keys over every locale, so a key present in only one language still
        // counts as in use.
        List<LanguageValueMap> languageResourceMaps = getAllLanguageValueMaps();
        Set<LanguageValueKey> mappedKeys = new HashSet<>();
        for (LanguageValueMap languageResourceMap : languageResourceMaps) {
            mappedKeys.addAll(languageResourceMap.keys());
        }
        return mappedKeys;
    }

    public void cleanupInactiveLanguageValues(@NotNull SemanticsProvider semanticsProvider) {
        synchronized (lock) {
            // Active and inactive keys are computed and removed under one lock, so no key can be
            // added between the two steps.
            Set<LanguageValueKey> activeKeys = getActiveLanguageResourceKeys(semanticsProvider);
            Set<LanguageValueKey> inactiveKeys = getInactiveLanguageResourceKeys(activeKeys);
            removeLanguageResources(inactiveKeys);
        }
    }

    @NotNull
    private Set<LanguageValueKey> getActiveLanguageResourceKeys(@NotNull SemanticsProvider semanticsProvider) {
        HashSet<LanguageValueKey> activeKeys = new HashSet<>();
        Collection<SemanticTag> tags = semanticsProvider.getTags();
        tags.forEach(t -> {
            // The casts require every tag, group, rule and namespace to be the concrete Impl
            // class; any other implementation throws ClassCastException. Tags and groups
            // contribute both a display-name key and a description key. Rules and namespaces
            // contribute only a display-name key.
            activeKeys.add(new LanguageValueKey(((SemanticTagImpl) t).getDisplayNameKey()));
            activeKeys.add(new LanguageValueKey(((SemanticTagImpl) t).getDescriptionKey()));
        });
        Collection<SemanticGroup> groups = semanticsProvider.getGroups();
        groups.forEach(g -> {
            activeKeys.add(new LanguageValueKey(((SemanticGroupImpl) g).getDisplayNameKey()));
            activeKeys.add(new LanguageValueKey(((SemanticGroupImpl) g).getDescriptionKey()));
        });
        Collection<SemanticRule> rules = semanticsProvider.getRules();
        rules.forEach(r -> activeKeys.add(new LanguageValueKey(((SemanticRuleImpl) r).getDisplayNameKey())));
        Collection<SemanticNamespace> namespaces = semanticsProvider.getNamespaces();
        namespaces.forEach(ns -> activeKeys.add(new LanguageValueKey(((SemanticNamespaceImpl) ns).getDisplayNameKey())));
        return activeKeys;
    }

    @NotNull
    private Set<LanguageValueKey> getInactiveLanguageResourceKeys(@NotNull Set<LanguageValueKey> activeLanguageResourceKeys) {
        Set<LanguageValueKey> inactiveKeys = new HashSet<>();
        for (LanguageValueKey mappedKey : getMappedKeys()) {
            if (!activeLanguageResourceKeys.contains(mappedKey)) {
                inactiveKeys.add(mappedKey);
            }
        }
        return inactiveKeys;
    }

    private void removeLanguageResources(@NotNull Set<LanguageValueKey> keys) {
        List<LanguageValueMap> languageResourceMaps = getAllLanguageValueMaps();
        for (LanguageValueMap languageResourceMap : languageResourceMaps) {
            // Removes the keys from every locale. A locale whose map becomes empty stays
            // registered.
            languageResourceMap.removeResources(keys);
        }
    }
}
