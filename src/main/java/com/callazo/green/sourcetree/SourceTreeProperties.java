/*
 * Adds a list of rule contexts to the base tree properties; the full constructor passes the other
 * four values on to the base class.
 */
package com.callazo.green.sourcetree;

import java.util.List;

public class SourceTreeProperties extends SourceTreePropertiesBase {
    /**
     * Stored as given; the getter returns this same list, not a copy.
     */
    private List<SourceTreeRuleContext> rulesList;

    public SourceTreeProperties() {
    }

    public SourceTreeProperties(String treeRefName, String treeDisplayName, String notes, List<SourceTreeRuleContext> rulesList, boolean userDefined) {
        super(treeRefName, treeDisplayName, notes, userDefined);
        this.rulesList = rulesList;
    }

    public List<SourceTreeRuleContext> getRulesList() {
        return rulesList;
    }

    public void setRulesList(List<SourceTreeRuleContext> rulesList) {
        this.rulesList = rulesList;
    }
}
