package com.callazo.green.semantics.aspect;

import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.semantics.SemanticsProvider;
import com.callazo.green.semantics.rules.SemanticRule;
import com.callazo.green.semantics.tags.SemanticTag;

import java.util.Collection;
import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;

/**
 * Logic for dealing with semantics that are automatically attached to locations by rules.
 */
class ImplicitLocationSemantics {
    private final LocationBase location;
    private final SemanticsProvider semanticsProvider;

    /**
     * Constructs this object.
     * @param location the location whose semantics are being managed by this class.
     * @param semanticsProvider the registry of valid tags and groups.
     */
    ImplicitLocationSemantics(@NotNull LocationBase location, @NotNull SemanticsProvider semanticsProvider) {
        this.location = location;
        this.semanticsProvider = semanticsProvider;
    }

    /**
     * Gets the enabled rules from the {@link SemanticsProvider} which apply to this object's location.
     * @return a collection of applicable rules.  Might be empty, never null.
     */
    @NotNull
    Collection<SemanticRule> getEnabledRules() {
        // A new list is built on each call, so the result always reflects the registry's rules at
        // the time of the call.
        Collection<SemanticRule> appliedRules = new LinkedList<>();
        // A rule counts only if it is enabled and also applies to this location; the registry's
        // rule order is kept.
        semanticsProvider.getRules().stream().filter(rule -> rule.isEnabled() && rule.doesApply(location)).
            forEachOrdered(appliedRules::add);
        return appliedRules;
    }

    /**
     * Gets the 'implicit' semantic tags which are applied to this object's location because of rules defined
     * in the {@link SemanticsProvider}.
     * @return a collection of applied tags.  Might be empty, never null.
     */
    @NotNull
    Collection<SemanticTag> getTags() {
        Collection<SemanticTag> appliedTags = new LinkedList<>();
        // Tags are gathered rule by rule without deduplication, so a tag implied by two rules
        // appears twice; callers that need uniqueness must dedupe.
        getEnabledRules().stream().map(SemanticRule::getImplicitTags).forEachOrdered(appliedTags::addAll);
        return appliedTags;
    }


}
