/*
 * Loads a tree's source rules through RuleManager into an in-memory list of SourceTreeRuleContext
 * objects, lets callers add, update and remove them, then writes the list back by diffing it
 * against the stored rules. initialize must run first: until it succeeds, addRule, updateRule,
 * removeRule and removeRules change nothing. saveSourceTreeRulesToCore unapplies stored rules
 * missing from the cache, applies cached rules not yet stored, and then saves the full cached
 * list.
 */
package com.callazo.green.sourcetree;

import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.utility.sourcetree.Rule;
import com.callazo.green.core.utility.sourcetree.RuleManager;
import com.callazo.green.core.utility.sourcetree.RuleType;
import com.callazo.green.restfoundation.responses.DomainResponse;
import com.callazo.green.restfoundation.responses.PayloadErrorEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SourceTreeRulesCache {

    /**
     * Working copy of the tree's rules, in the order getSortedRulesForTree returned them; added or
     * updated rules are appended at the end.
     */
    private List<SourceTreeRuleContext> rules = new ArrayList<>();

    /**
     * Every context passed to removeRule or removeRules is recorded here, whether or not it was
     * actually in rules.
     */
    private List<SourceTreeRuleContext> deletedRules = new ArrayList<>();

    /**
     * Set only by initialize; it is false before that call and false when RuleManager rejects the
     * node.
     */
    private boolean thisNodeSupportsSourceRules;

    private final SourceTreeRuleContext.SourceTreeRuleValidator validator;

    public SourceTreeRulesCache() {
        // No-op validator, so contexts built by this cache are never rejected.
        this((x,y,z) -> {});
    }

    public SourceTreeRulesCache(SourceTreeRuleContext.SourceTreeRuleValidator validator) {
        this.validator = validator;
    }

    public List<SourceTreeRuleContext> initialize(CoreNode rootNode) {
        // Cleared first so that a rejected node leaves the flag false, even on an instance that
        // was initialized before.
        thisNodeSupportsSourceRules = false;
        RuleManager ruleManager;
        try {
            ruleManager = new RuleManager(rootNode);
        } catch (IllegalArgumentException e) {
            // A node that RuleManager rejects with IllegalArgumentException is treated as having
            // no rule support; the list is returned unchanged and the mutators become no-ops.
            return rules;
        }
        thisNodeSupportsSourceRules = true;
        List<Rule> allRules = ruleManager.getSortedRulesForTree();
        // Rules are appended to the current list, and each context is built with this cache's
        // validator, so a validator that throws stops loading at that rule.
        for (Rule rule : allRules) {
            rules.add(new SourceTreeRuleContext(rule, validator));
        }
        // This is the cache's own list, not a copy, so changes made through it affect later saves.
        return rules;
    }

    public boolean doesThisNodeSupportsSourceRules() {
        return thisNodeSupportsSourceRules;
    }

    public void addRule(SourceTreeRuleContext rule) {
        if (!thisNodeSupportsSourceRules)
            return;
        rules.add(rule);
    }

    public DomainResponse<SourceTreeRuleContext> doesThisRuleAlreadyExist(SourceTreeRuleContext rule) {
        // Each context is rebuilt as a Rule so that duplicates are found with the same
        // field-by-field match used when saving.
        List<Rule> localRules = new ArrayList<Rule>();
        for (SourceTreeRuleContext ruleContext : rules) {
            localRules.add(new Rule(ruleContext.getRuleType(), ruleContext.getParentReferenceNamePattern(), ruleContext.getChildReferenceNamePattern()));
        }
        if (getSoughtRule(localRules, new Rule(rule.getRuleType(), rule.getParentReferenceNamePattern(), rule.getChildReferenceNamePattern())) != null) {
            return new DomainResponse<>(
                    new PayloadErrorEntity()
                            .addDetail("Error adding new rule.")
                            .addTitle("Rule already defined.")
                            .addBadRequestAsClientError()
                            .addLangKey("@lang_RuleAlreadyDefined"));
        }
        // Null means no duplicate exists; crudSourceTreeRule treats a null precheck result as
        // permission to go ahead.
        return null;
    }

    public void updateRule(SourceTreeRuleContext rule, SourceTreeRuleContext updatedRule) {
        if (!thisNodeSupportsSourceRules)
            return;
        // Removal uses SourceTreeRuleContext.equals; if nothing matches, updatedRule is still
        // appended, and a matched rule loses its position and moves to the end.
        rules.remove(rule);
        rules.add(updatedRule);
    }

    public List<SourceTreeRuleContext> findRulesToRemove(int[] indexOfRulesToRemove) {
        List<SourceTreeRuleContext> rulesToRemove = new ArrayList<>();
        // Indices refer to the current order of rules; an index outside 0..size()-1 throws
        // IndexOutOfBoundsException, and a repeated index yields the same context twice.
        for (int indexOfRule : indexOfRulesToRemove) {
            SourceTreeRuleContext ruleToRemove = rules.get(indexOfRule);
            rulesToRemove.add(ruleToRemove);
        }
        return rulesToRemove;
    }

    public boolean removeRules(List<SourceTreeRuleContext> rulesToRemove) {
        // Returns false and changes nothing on an unsupported node or a null or empty list.
        if (!thisNodeSupportsSourceRules || null == rulesToRemove || rulesToRemove.isEmpty())
            return false;
        for (SourceTreeRuleContext sourceTreeRule : rulesToRemove) {
            // List.remove drops only the first equal context.
            rules.remove(sourceTreeRule);
            deletedRules.add(sourceTreeRule);
        }
        return true;
    }

    public boolean removeRule(SourceTreeRuleContext ruleToRemove) {
        if (!thisNodeSupportsSourceRules || null == ruleToRemove)
            return false;
        rules.remove(ruleToRemove);
        deletedRules.add(ruleToRemove);
        return true;
    }

    public SourceTreeRuleContext getRule(String parentReferenceName, String childReferenceName, RuleType ruleType) {
        // Lookup uses exact field equality in list order and returns the first hit; a null
        // argument throws NullPointerException.
        for (SourceTreeRuleContext matchingRule : rules) {
            if (parentReferenceName.equals(matchingRule.getParentReferenceNamePattern())
                    && childReferenceName.equals(matchingRule.getChildReferenceNamePattern())
                    && ruleType.equals(matchingRule.getRuleType()))
                return matchingRule;
        }
        return null;
    }

    private List<Rule> convertRulesToKeep() {
        List<Rule> resultRules = new ArrayList<>();
        for (SourceTreeRuleContext sourceTreeRule : rules) {
            Rule rule = new Rule(sourceTreeRule.getRuleType(), sourceTreeRule.getParentReferenceNamePattern(), sourceTreeRule.getChildReferenceNamePattern());
            resultRules.add(rule);
        }
        return resultRules;
    }

    public int size() {
        return rules.size();
    }

    public SourceTreeRuleContext getRuleAt(int index) {
        return rules.get(index);
    }

    private void removeDuplicateRules(List<Rule> list1, List<Rule> list2) {
        // Removes matched pairs from both lists, so list1 [A, B] and list2 [B, C] become [A] and
        // [C]. Each match removes one entry from list2, so two equal rules in list1 are both
        // dropped only if list2 holds two matching entries.
        Iterator<Rule> iterator = list1.iterator();
        while (iterator.hasNext()) {
            Rule rule = iterator.next();
            Rule duplicatedRule = getSoughtRule(list2, rule);
            if (duplicatedRule != null) {
                iterator.remove();
                list2.remove(duplicatedRule);
            }
        }
    }

    public void saveSourceTreeRulesToCore(CoreNode saveToNode) throws TreeWalkerException, CoreDatabaseException {
        // Builds its own RuleManager on saveToNode, so the stored rules are read fresh here rather
        // than taken from initialize.
        RuleManager ruleManager = new RuleManager(saveToNode);
        List<Rule> allRulesToKeep = convertRulesToKeep();
        // Copied so that allRulesToKeep still holds the full set after removeDuplicateRules trims
        // this list.
        List<Rule> newRulesToApply = new ArrayList<>(allRulesToKeep);
        List<Rule> oldRulesToUnapply = ruleManager.getSortedRulesForTree();

        // Leaves only the difference in each direction: with stored [A, B] and cached [B, C], B is
        // untouched, A is unapplied and C is applied.
        removeDuplicateRules(newRulesToApply, oldRulesToUnapply);

        try {
            // Stale rules are unapplied before new ones are applied, and the complete kept list is
            // saved last.
            ruleManager.unapplyRules(oldRulesToUnapply);
            ruleManager.applyRules(newRulesToApply, allRulesToKeep);
            ruleManager.saveRulesForTree(allRulesToKeep);
        } catch (Exception e) {
            // Printed and rethrown unchanged, so callers still receive the checked exceptions
            // declared above.
            e.printStackTrace();
            throw e;
        }
    }

    private Rule getSoughtRule(List<Rule> rules, Rule soughtRule) {
        for (Rule matchingRule : rules) {
            // Finds the first rule whose parent ref, child ref and type are each equal; a null
            // field on soughtRule throws NullPointerException.
            if (soughtRule.getParentRef().equals(matchingRule.getParentRef())
                    && soughtRule.getChildRef().equals(matchingRule.getChildRef())
                    && soughtRule.getType().equals(matchingRule.getType()))
                return matchingRule;
        }
        return null;
    }
}
