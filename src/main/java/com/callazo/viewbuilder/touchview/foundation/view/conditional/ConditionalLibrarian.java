/*
 * Keeps the catalogue of conditionals for one view in a map keyed by ConditionalKey, in insertion
 * order, seeded with the four built-in kinds. New and edited user-defined conditionals are checked
 * against existing equal entries, so each distinct condition is stored once under one key. Callers
 * first mark which keys are in use, then ask for the used conditionals, their paths, or positional
 * indexes written back onto their own key objects. Map changes made through addConditional,
 * updateConditional or setConditionals notify the registered listener, if there is one.
 */
package com.callazo.viewbuilder.touchview.foundation.view.conditional;

import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.fasterxml.jackson.annotation.JsonFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection its own librarian and map.
 */
@Component
@Scope(value = "prototype")
@JsonFilter("conditionalLibrarian")
public class ConditionalLibrarian
{
    private static final int FIRST_CUSTOM_KEY_SUFFIX = 0;
    /**
     * Shared by every librarian instance, so its used and new flags are shared too.
     */
    private static final Conditional NONE_CONDITIONAL = Conditional.createNoneConditional();

    /**
     * Insertion order fixes the indexes assigned by indexConditionalKeys.
     */
    private Map<ConditionalKey, Conditional> conditionals = new LinkedHashMap<>();
    private ConditionalsChangeListener conditionalsChangeListener;

    public ConditionalLibrarian() {
        // No listener is set yet, so these additions notify nobody.
        addDefaultConditional(NONE_CONDITIONAL);
        addDefaultConditional(Conditional.createLoginAsUserConditional());
        addDefaultConditional(Conditional.createLoginAsAdminConditional());
        addDefaultConditional(Conditional.createLoginAsFactoryConditional());
    }

    public static boolean isNoneConditional(ConditionalKey conditionalKey) {
        return NONE_CONDITIONAL.getKey().equals(conditionalKey);
    }

    /**
     * Reflects the flags set by the last markUsedStateOfConditionals call; a new list is built
     * each time.
     */
    public Collection<Conditional> getConditionals() {
        Collection<Conditional> usedConditionals = new ArrayList<>();
        for (Conditional conditional : conditionals.values()) {
            if (conditional.fetchIsUsed()) {
                usedConditionals.add(conditional);
            }
        }

        return usedConditionals;
    }

    @Deprecated
    public void setConditionals(Collection<Conditional> newConditionals) {
        // An entry with an existing key replaces the stored one in its old position; other entries
        // are kept.
        for (Conditional conditional : newConditionals) {
            conditionals.put(conditional.getKey(), conditional);
        }

        notifyConditionalChangeListener();
    }

    public Collection<Conditional> getAllConditionals() {
        return conditionals.values();
    }

    @Deprecated
    public void setAllConditionals(Collection<Conditional> conditionals) {
        setConditionals(conditionals);
    }

    public ConditionalKey addConditional(Conditional newConditional) {
        newConditional.placeNew(false);
        ConditionalKey conditionalKey = newConditional.getKey();
        // Example: adding a LoginAsUser conditional under any key returns the built-in entry's
        // key, writes it onto the argument and sends no notification.
        Conditional foundConditional = findMatchingConditional(newConditional);
        if (foundConditional != null) {
            newConditional.setKey(foundConditional.getKey());
            return foundConditional.getKey();
        }

        generateUniqueKey(conditionalKey);
        conditionals.put(conditionalKey, newConditional);

        notifyConditionalChangeListener();

        return conditionalKey;
    }

    private void addDefaultConditional(Conditional newConditional) {
        newConditional.placeNew(false);
        conditionals.put(newConditional.getKey(), newConditional);

        notifyConditionalChangeListener();
    }

    private void generateUniqueKey(ConditionalKey conditionalKey) {
        conditionalKey.getKey();
        int uniqueIndexer = FIRST_CUSTOM_KEY_SUFFIX;
        // Rewrites the key in place as ck0, ck1 and so on until the map has no such key; a free
        // key is kept as is. Example: if the key and ck0 are taken, it ends as ck1.
        while (isConditionalKeyUsed(conditionalKey)) {
            conditionalKey.setKey("ck" + uniqueIndexer++);
        }
    }

    public ConditionalKey updateConditional(CustomConditionalBase originalConditional, CustomConditionalBase newConditional) {
        // When the edited values match an existing entry, whatever is stored under the new
        // conditional's key is removed and the existing entry's key is returned to the caller.
        Conditional foundConditional = findMatchingConditional(newConditional);
        if (foundConditional != null) {
            conditionals.remove(newConditional.getKey());
            notifyConditionalChangeListener();
            return foundConditional.getKey();
        }

        // Otherwise the original object, already stored under its key, is changed in place and
        // keeps that key.
        originalConditional.updateValues(newConditional);

        notifyConditionalChangeListener();

        return originalConditional.getKey();
    }

    private Conditional findMatchingConditional(Conditional matchConditional) {
        // Scans in insertion order using each stored entry's equals; the first match wins.
        for (Conditional conditional : conditionals.values()) {
            if (conditional.equals(matchConditional)) {
                return conditional;
            }
        }

        return null;
    }

    public Conditional findConditional(ConditionalKey conditionalKey) {
        return conditionals.get(conditionalKey);
    }

    private Boolean isConditionalKeyUsed(ConditionalKey conditionalKey) {
        return conditionals.containsKey(conditionalKey);
    }

    public void markUsedStateOfConditionals(List<ConditionalKey> usedConditionalKeys) {
        Collection<Conditional> conditionals = this.conditionals.values();
        for (Conditional conditional : conditionals) {
            // Every entry's flag is overwritten, so a key missing from the list clears it.
            boolean conditionalIsUsed = usedConditionalKeys.contains(conditional.getKey());
            conditional.placeIsUsed(conditionalIsUsed);
        }
    }

    public void indexConditionalKeys(List<ConditionalKey> usedConditionalKeys) {
        Collection<Conditional> mappedConditionals = conditionals.values();
        int index = 0;
        for (Conditional mappedConditional : mappedConditionals) {
            // Indexes count up from 0 in map order, so earlier-inserted entries get lower numbers.
            mappedConditional.getKey().setIndex(index);
            ++index;
        }

        synchronizeKeyIndexes(usedConditionalKeys);
    }

    /**
     * The caller's keys may be separate objects equal to the stored keys, so each copies the
     * stored index; a key with no match keeps its old index.
     */
    private void synchronizeKeyIndexes(List<ConditionalKey> usedConditionalKeys) {
        Collection<Conditional> mappedConditionals = conditionals.values();
        for (ConditionalKey usedConditionalKey : usedConditionalKeys) {
            for (Conditional mappedConditional : mappedConditionals) {
                if (usedConditionalKey.equals(mappedConditional.getKey())) {
                    usedConditionalKey.setIndex(mappedConditional.getKey().getIndex());
                    break;
                }
            }
        }
    }

    public List<Path> collectAllGqlPathsInUse() {
        List<Path> usedGQLPaths = new ArrayList<Path>();

        Collection<Conditional> usedConditionals = getConditionals();
        for (Conditional usedConditional : usedConditionals) {
            // Built-in Conditional objects do not implement PathUser and are skipped.
            if (usedConditional instanceof PathUser) {
                usedGQLPaths.addAll(((PathUser) usedConditional).collectPaths());
            }
        }

        return usedGQLPaths;
    }

    public void setConditionalsChangeListener(ConditionalsChangeListener conditionalsChangeListener) {
        // Only the first non-null listener is kept; later calls are ignored.
        if (this.conditionalsChangeListener == null) {
            this.conditionalsChangeListener = conditionalsChangeListener;
        }
    }

    private void notifyConditionalChangeListener() {
        if (conditionalsChangeListener != null) {
            conditionalsChangeListener.conditionalsChanged();
        }
    }
}
