/*
 * Carries the ids of disabled rules between the live rule set and an archive file.
 * collectDisabledRules reads the disabled rules' ids into the list, setDisabledRuleIds loads a
 * saved list, and applyDisabledRules turns matching rules off; rules not in the list keep whatever
 * enabled state they already have.
 */
package com.callazo.green.semantics.rules;

import com.callazo.green.semantics.SemanticCreation;
import com.callazo.green.semantics.serialization.Archivable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A serializable holder for the IDs of disabled rules.
 */
public class DisabledRuleOverrides implements Archivable {

    public final static String RULES_DISABLED_FILE_NAME = "semantic_rule_overrides.json";

    private final List<String> disabledRuleIds = new ArrayList<>();

    @Override
    public boolean isEmpty()
    {
        return disabledRuleIds.isEmpty();
    }

    @Override
    @NotNull
    public String getArchiveName() {
        return RULES_DISABLED_FILE_NAME;
    }

    public void collectDisabledRules(@NotNull Set<? extends SemanticRule> rules) {
        // Appends without clearing, so ids already in the list stay there, and a second call with
        // the same rules adds them again.
        rules.stream()
                .filter(r -> !r.isEnabled())
                .map(SemanticCreation::getId)
                .forEachOrdered(disabledRuleIds::add);
    }

    public void applyDisabledRules(@NotNull Set<? extends SemanticRule> rules) {
        rules.forEach(r -> {
            // Each rule costs one linear search of the list; a matching rule must be a
            // SemanticRuleImpl for the cast to succeed.
            if (disabledRuleIds.contains(r.getId())) {
                ((SemanticRuleImpl) r).setEnabled(false);
            }
        });
    }

    @NotNull
    public List<String> getDisabledRuleIds() {
        // Returns the live list, so changes made by the caller alter this holder directly.
        return disabledRuleIds;
    }

    public void setDisabledRuleIds(@NotNull List<String> disabledRuleIds) {
        this.disabledRuleIds.clear();
        this.disabledRuleIds.addAll(disabledRuleIds);
    }
}
