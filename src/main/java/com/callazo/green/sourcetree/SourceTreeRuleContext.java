/*
 * Holds one source-tree rule as a parent reference-name pattern, a child pattern and a RuleType,
 * and runs a pluggable SourceTreeRuleValidator after construction and after each pattern or type
 * setter. JSON binding sees the type only as its string id through getRuleId and setRuleId, plus a
 * derived display form of the parent pattern. equals compares all three fields, and
 * SourceTreeRulesCache relies on it when it removes rules from its list.
 */
package com.callazo.green.sourcetree;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.utility.sourcetree.Rule;
import com.callazo.green.core.utility.sourcetree.RuleType;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class SourceTreeRuleContext {
    private String parentReferenceNamePattern;
    private String childReferenceNamePattern;
    private RuleType ruleType;

    private final SourceTreeRuleValidator validator;

    public SourceTreeRuleContext() {
        // Empty patterns, no rule type and a validator that accepts anything, so this form never
        // fails validation.
        this("", "", null, (x, y, z) -> {});
    }

    SourceTreeRuleContext(Rule rule) {
        this(rule, (x, y, z) -> {});
    }
    SourceTreeRuleContext(Rule rule, SourceTreeRuleValidator validator) {
        this(rule.getParentRef(), rule.getChildRef(), rule.getType(), validator);
    }
    public SourceTreeRuleContext(String parentReferenceNamePattern, String childReferenceNamePattern, RuleType ruleType, SourceTreeRuleValidator validator) {
        this.parentReferenceNamePattern = parentReferenceNamePattern;
        this.childReferenceNamePattern = childReferenceNamePattern;
        this.ruleType = ruleType;
        this.validator = validator;
        // Validation runs only after every field is assigned, so the validator sees the complete
        // rule; constructor arguments are stored untrimmed, unlike values passed to the setters.
        validate();
    }

    private String findDisplayedParentReferenceNamePattern() {
        // POLLSTER rules show a trailing wildcard: parent "abc" displays as "abc*", while any
        // other type displays as "abc".
        return parentReferenceNamePattern + (ruleType == RuleType.POLLSTER ? "*" : "");
    }

    public String getDisplayedParentReferenceNamePattern() {
        return findDisplayedParentReferenceNamePattern();
    }

    public void setDisplayedParentReferenceNamePattern(String value) {
        // Do nothing - displayed value not stored on model
    }

    public String getParentReferenceNamePattern() {
        return parentReferenceNamePattern;
    }

    public void setParentReferenceNamePattern(String parentReferenceNamePattern) {
        // Trimmed before validation; a null argument throws NullPointerException here and leaves
        // the old value in place.
        this.parentReferenceNamePattern = parentReferenceNamePattern.trim();
        validate();
    }

    public String getChildReferenceNamePattern() {
        return childReferenceNamePattern;
    }

    public void setChildReferenceNamePattern(String childReferenceNamePattern) {
        this.childReferenceNamePattern = childReferenceNamePattern.trim();
        validate();
    }

    @JsonIgnore
    public RuleType getRuleType() {
        return ruleType;
    }

    @JsonIgnore
    public void setRuleType(RuleType ruleType) {
        this.ruleType = ruleType;
        validate();
    }

    public String getRuleId() {
        return ruleType.getTypeId();
    }
    public void setRuleId(String ruleId) throws CJDataValueException {
        // Parses the id through RuleType.fromId, which may throw CJDataValueException; unlike the
        // other setters, this one does not invoke the validator.
        this.ruleType = RuleType.fromId(ruleId);
    }

    @Override
    public String toString() {
        return "Parent: '" + parentReferenceNamePattern + "'. Child: '" + childReferenceNamePattern + "'. Rule: " + ruleType;
    }

    private void validate() {
        validator.validate(parentReferenceNamePattern, childReferenceNamePattern, ruleType);
    }

    @Override
    public boolean equals(Object obj) {
        // The rule type is compared with ==, and both patterns use exact, case-sensitive string
        // equality.
        if (obj instanceof SourceTreeRuleContext compareTo && (ruleType == compareTo.getRuleType() && childReferenceNamePattern.equals(compareTo.childReferenceNamePattern) && parentReferenceNamePattern.equals(compareTo.parentReferenceNamePattern))) {
            return true;
        }
        return false;
    }

    @FunctionalInterface
    public interface SourceTreeRuleValidator {
        void validate(String parentReferenceNamePattern, String childReferenceNamePattern, RuleType ruleType);
    }
}
