/*
 * A single semantic rule: its parameters, which also name the definition that decides matching, a
 * list of tags the rule implies, and an enabled flag. doesApply hands the rule itself to its
 * definition, which reads the parameters back from it. All state is read and written under the
 * inherited lock, getters return copies, and Jackson writes the implied tags through getTags under
 * the same property name the constructor reads. Equality depends only on the id, and the enabled
 * flag is not serialized but set from outside, as DisabledRuleOverrides does.
 */
package com.callazo.green.semantics.rules;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.semantics.SemanticCreationBase;
import com.callazo.green.semantics.SemanticCreatorType;
import com.callazo.green.semantics.serialization.SemanticTagCustomSerializerList;
import com.callazo.green.semantics.tags.SemanticTag;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SemanticRuleImpl extends SemanticCreationBase implements SemanticRule {

    private RuleParameters ruleParameters;
    @JsonIgnore
    private final List<SemanticTag> implicitTags;
    private boolean isEnabled = true;

    /**
     * The parameters arrive under the JSON property ruleDefinition.
     */
    public SemanticRuleImpl(@JsonProperty("id") @NotNull String id, @JsonProperty("ruleDefinition") @NotNull RuleParameters ruleParameters, @JsonProperty("displayNameKey") @NotNull String displayNameKey,
                            @JsonProperty("implicitTags") @NotNull SemanticTagCustomSerializerList implicitTags, @JsonProperty("creator") @NotNull SemanticCreatorType creator) {
        super(id, creator, displayNameKey);
        this.ruleParameters = ruleParameters;
        // Kept as a list, so order is preserved and the same tag may appear more than once.
        this.implicitTags = new ArrayList<>(implicitTags);
    }

    public boolean setImplicitTags(@NotNull Collection<SemanticTag> tags) {
        synchronized (lock) {
            // List equality depends on order, and a collection that is not a List never equals
            // this one, so such an argument always counts as a change; the method returns true
            // only when the contents were replaced.
            if (!implicitTags.equals(tags))
            {
                this.implicitTags.clear();
                this.implicitTags.addAll(tags);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    @NotNull
    public Collection<SemanticTag> getImplicitTags() {
        synchronized (lock) {
            return Collections.unmodifiableList(new ArrayList<>(implicitTags));
        }
    }

    public boolean isImplied(@NotNull SemanticTag tag) {
        synchronized (lock) {
            return implicitTags.contains(tag);
        }
    }

    @JsonProperty("implicitTags")
    @NotNull
    public SemanticTagCustomSerializerList getTags() {
        synchronized (lock) {
            return new SemanticTagCustomSerializerList(implicitTags);
        }
    }

    /**
     * Jackson ignores this setter, so the flag is neither written nor read with the rule.
     */
    @JsonIgnore
    public void setEnabled(boolean enabled) {
        synchronized (lock) {
            isEnabled = enabled;
        }
    }

    @Override
    @JsonIgnore
    public boolean isEnabled() {
        synchronized (lock) {
            return isEnabled;
        }
    }

    @Override
    @NotNull
    public RuleParameters getRuleParameters() {
        synchronized (lock) {
            return ruleParameters;
        }
    }

    public void setRuleParameters(@NotNull RuleParametersImpl ruleParameters) {
        synchronized (lock) {
            this.ruleParameters = ruleParameters;
        }
    }

    @Override
    public boolean doesApply(@NotNull Location location) {
        synchronized (lock) {
            // The definition reads the parameters back from this rule, and that nested
            // getRuleParameters call takes the same lock again, which synchronized allows within
            // one thread.
            return ruleParameters.getRuleDefinition().doesApply(this, location);
        }
    }

    public boolean removeTags(@NotNull Collection<SemanticTag> tags) {
        synchronized (lock) {
            // Removes every occurrence of each given tag, duplicates included.
            return implicitTags.removeAll(tags);
        }
    }

    public boolean addTag(@NotNull SemanticTag tag) {
        synchronized (lock) {
            // Always appends, so a tag that is already implied is added again and the call still
            // returns true.
            return implicitTags.add(tag);
        }
    }

    @Override
    public boolean equals(Object that) {
        return (that instanceof SemanticRuleImpl) && getId().equals(((SemanticRuleImpl) that).getId());
    }
}
