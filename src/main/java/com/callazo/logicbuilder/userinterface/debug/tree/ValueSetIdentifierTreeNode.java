/*
 * Shows a value set identifier as a leaf in the debug tree. Its label is built from the
 * identifier's name and optional description, and it has no icon, decoration or children.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

import javax.swing.Icon;

public class ValueSetIdentifierTreeNode extends LogicBuilderDebugTreeNode {
    public ValueSetIdentifierTreeNode(ValueSetIdentifier valueSetIdentifier, boolean searchChildrenNormally, DebugTreeOptions debugInfo) {
        super(valueSetIdentifier, searchChildrenNormally, debugInfo);
    }

    private ValueSetIdentifier getValueSetIdentifier() {
        return (ValueSetIdentifier) getUserObject();
    }


    public Icon getIcon() {
        return null;
    }

    public void paintDecoration(Graphics2D graphics, float scale, Color exempt, LanguageInfo language, ValueSetIdentifier valueSet) {

    }

    public boolean isExpandable() {
        return false;
    }

    protected List loadChildren() {
        return null;
    }

    /**
     * A null identifier gives the text "null". An empty or null description gives the bare name,
     * so "Night" with "" gives "Night". Otherwise the description goes in brackets, as in "Night
     * (weekdays)".
     */
    public String toString(LanguageInfo language) {
        if (getValueSetIdentifier() == null) {
            return "null";
        }
        String desc = getValueSetIdentifier().getDescription();
        if (desc == null || desc.equals("")) {
            return getValueSetIdentifier().getName();
        } else {
            return getValueSetIdentifier().getName() + " (" + desc + ")";
        }
    }
}
