/*
 * Keeps the semantic rules for one creator type and lets callers add, update, enable, tag and
 * remove them. Calls that read or replace the rule set take the inherited lock. Updates, enabling
 * and single-tag additions change the rule object directly without the lock. Rules are written to
 * JSON as a list sorted by the creation comparator and read back through setSortedRules, which
 * replaces the whole set. Every rule passed in is cast to SemanticRuleImpl, so any other
 * SemanticRule implementation fails with ClassCastException.
 */
package com.callazo.green.semantics.rules;

import com.callazo.green.semantics.SemanticCreationComparator;
import com.callazo.green.semantics.SemanticCreatorType;
import com.callazo.green.semantics.SemanticStoreBase;
import com.callazo.green.semantics.language.LanguageResourceStrategy;
import com.callazo.green.semantics.serialization.SemanticTagCustomSerializerList;
import com.callazo.green.semantics.tags.SemanticTag;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class SemanticRulesStore extends SemanticStoreBase<SemanticRule> {
    public static final String RULES_FILE_NAME = "semantic_rules.json";
    private static final String RULE_ID_PREFIX = "R";

    /**
     * A HashSet keeps no order, so getSortedRules sorts a copy each time it is called.
     */
    private Set<SemanticRuleImpl> rules = new HashSet<>();
    /**
     * The fixed catalogue of rule kinds, shared by every store instance and handed out only as
     * copies.
     */
    private static final SemanticRuleDefinition[] RULES_DEFINITIONS_ARRAY =
            new SemanticRuleDefinition[] {
                    new EquipmentDefinitionNameMatchesRuleDefinition(),
                    new ReferenceNameMatchesRuleDefinition()
            };

    public SemanticRulesStore(SemanticCreatorType creator) {
        super(creator);
    }

    //getter returns a new set to avoid modification outside of store
    @JsonIgnore
    @NotNull
    public Set<SemanticRuleDefinition> getRuleDefinitions() {
        Set<SemanticRuleDefinition> ruleDefinitions = new HashSet<>();
        Collections.addAll(ruleDefinitions, SemanticRulesStore.RULES_DEFINITIONS_ARRAY);
        return ruleDefinitions;
    }

    public SemanticRuleImpl addRule(String displayNameKey,
                                    RuleParameters ruleParameters,
                                    Collection<SemanticTag> implicitTags,
                                    LanguageResourceStrategy languageResourceStrategy) {
        synchronized (lock) {
            // The id is generated and the rule added under one lock, so no other locked call can
            // add a rule between the two steps.
            String uniqueId = generateUniqueId(rules);

            // The implicit tags are copied into a new list, so later changes to the caller's
            // collection do not reach the rule.
            SemanticTagCustomSerializerList semanticTagCustomSerializerList = new SemanticTagCustomSerializerList(implicitTags);
            SemanticRuleImpl rule = new SemanticRuleImpl(uniqueId,
                    ruleParameters,
                    displayNameKey,
                    semanticTagCustomSerializerList,
                    getCreator());
            rule.setLanguageResourceStrategy(languageResourceStrategy);

            rules.add(rule);

            return rule;
        }
    }

    public boolean updateRule(SemanticRule rule,
                              String displayName,
                              RuleParameters ruleParameters,
                              Collection<SemanticTag> implicitTags,
                              Locale locale)
    {
        // Runs without the lock and changes the rule object in place.
        SemanticRuleImpl ruleImpl = (SemanticRuleImpl) rule;

        SemanticTagCustomSerializerList semanticTagCustomSerializerList = new SemanticTagCustomSerializerList(implicitTags);
        boolean wasUpdated = ruleImpl.setImplicitTags(semanticTagCustomSerializerList);
        // The non-short-circuit |= makes the display name setter run even when the tags already
        // changed; the result is true if either setter reports a change.
        wasUpdated |= ruleImpl.setDisplayName(locale, displayName);

        // Parameters are always replaced, but this step does not affect the returned flag.
        ruleImpl.setRuleParameters((RuleParametersImpl) ruleParameters);

        return wasUpdated;
    }

    @Override
    public boolean isEmpty() {
        return rules.isEmpty();
    }

    @Override
    public String getArchiveName() {
        return RULES_FILE_NAME;
    }

    @Override
    @NotNull
    public String getIdPrefix() {
        // The creator's prefix followed by R, so a creator prefix P gives PR.
        return getCreator().getPrefix() + RULE_ID_PREFIX;
    }

    public boolean removeRule(SemanticRule tag) {
        synchronized (lock) {
            // Returns false when the rule is not in the set; matching relies on the rule's equals
            // and hashCode.
            return rules.remove(tag);
        }
    }

    @JsonIgnore
    @NotNull
    public Set<SemanticRuleImpl> getRules() {
        synchronized (lock) {
            // Copies under the lock and wraps the copy, so callers get a read-only snapshot that
            // later adds and removes do not change.
            return Collections.unmodifiableSet(new HashSet<>(rules));
        }
    }

    @NotNull
    public Set<SemanticRuleImpl> getRules(SemanticTag tag) {
        synchronized (lock) {
            // Returns a new, modifiable set of the rules whose isImplied check accepts the tag, or
            // an empty set if none does.
            return rules.stream().
                filter(g -> g.isImplied(tag)).
                    collect(Collectors.toSet());
        }
    }

    @JsonIgnore
    public SemanticRule getRuleById(String id) {
        synchronized (lock) {
            // Linear scan by id that returns null when nothing matches.
            Optional<SemanticRuleImpl> matchingRule =
                    rules.stream().filter(r -> r.getId().equals(id)).findFirst();

            if (matchingRule.isPresent()) {
                return matchingRule.get();
            } else {
                return null;
            }
        }
    }

    /**
     * Serialized under the name rules; each call builds and sorts a fresh list, so the stored set
     * is never reordered.
     */
    @JsonProperty("rules")
    public List<SemanticRuleImpl> getSortedRules() {
        synchronized (lock) {
            List<SemanticRuleImpl> sortedGroups = new ArrayList<>(rules);
            Collections.sort(sortedGroups, new SemanticCreationComparator(this));
            return sortedGroups;
        }
    }

    public void setSortedRules(List<SemanticRuleImpl> rules) {
        synchronized (lock) {
            // Replaces the whole set, so rules held before are dropped, and duplicates in the list
            // collapse by equals.
            this.rules = new HashSet<>(rules);
        }
    }

    /**
     * Changes the rule without the lock and without checking that it belongs to this store.
     */
    public void setEnabled(SemanticRule rule, boolean enable) {
        ((SemanticRuleImpl) rule).setEnabled(enable);
    }

    public boolean addTag(SemanticRule rule, SemanticTag implicitTag) {
        return ((SemanticRuleImpl) rule).addTag(implicitTag);
    }

    public boolean removeTags(Collection<SemanticTag> tags) {
        synchronized (lock) {
            // Only rules sharing at least one tag with the argument are collected, and then those
            // rules drop the given tags.
            Set<SemanticRuleImpl> filteredRules = rules.stream().
                    filter(r -> !Collections.disjoint(r.getTags(), tags)).
                    collect(Collectors.toSet());

            filteredRules.forEach(r -> r.removeTags(tags));

            // True when at least one rule held any of the tags; false for an empty tag collection
            // or no overlap.
            return filteredRules.size() > 0;
        }
    }
}
