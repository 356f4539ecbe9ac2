/*
 * Holds one zip entry as a leaf in the debug tree. The entry name is the node's user object and
 * the entry's bytes are kept beside it for getBuffer. It has no icon, decoration or children.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

import javax.swing.Icon;

public class ZipEntryTreeNode extends LogicBuilderDebugTreeNode {
    private byte[] buffer;

    public ZipEntryTreeNode(String name, byte[] buffer, boolean searchChildrenNormally, DebugTreeOptions debugInfo) {
        super(name, searchChildrenNormally, debugInfo);
        this.buffer = buffer;
    }


    public Icon getIcon() {
        return null;
    }

    public void paintDecoration(Graphics2D graphics, float scale, Color exempt, LanguageInfo language, ValueSetIdentifier valueSet) {

    }

    protected List loadChildren() {
        return null;
    }

    public boolean isExpandable() {
        return false;
    }

    /**
     * Returns the same array that was given to the constructor, not a copy.
     */
    public byte[] getBuffer() {
        return buffer;
    }

    public String getEntryName() {
        return (String) getUserObject();
    }
}
