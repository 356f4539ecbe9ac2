/*
 * Wraps any object as a leaf of the debug tree: isExpandable is false, loadChildren returns null,
 * and it has no icon.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

import javax.swing.Icon;

public class ValueTreeNode extends LogicBuilderDebugTreeNode {
    public ValueTreeNode(Object value, boolean searchChildrenNormally, DebugTreeOptions debugInfo) {
        super(value, searchChildrenNormally, debugInfo);
    }


    public Icon getIcon() {
        return null;
    }

    /**
     * Left empty, so selecting this node draws nothing over the logic view.
     */
    public void paintDecoration(Graphics2D graphics, float scale, Color exempt, LanguageInfo language, ValueSetIdentifier valueSet) {

    }

    protected List loadChildren() {
        return null;
    }

    public boolean isExpandable() {
        return false;
    }
}
