/*
 * Draws tree cells using each BaseTreeNode's own icon and text. The text is coloured with the
 * given highlight colour when the predicate accepts the node, and black otherwise, even when the
 * cell is selected. The superclass call runs first so the default selection background and focus
 * border are kept. The foreground is set on every call because the same component is reused for
 * each cell, so a previous highlight would otherwise carry over.
 */
package com.callazo.green.config.ui.addressing.common.added;

import java.awt.Color;
import java.awt.Component;
import java.util.function.Predicate;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

public class TreeNodeRenderer extends DefaultTreeCellRenderer implements TreeCellRenderer
{
    private final Color highlightColor;
    private final Predicate<BaseTreeNode> shouldHighlight;

    public TreeNodeRenderer(Color highlightColor, Predicate<BaseTreeNode> shouldHighlight)
    {
        this.highlightColor = highlightColor;
        this.shouldHighlight = shouldHighlight;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object node, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        super.getTreeCellRendererComponent(tree, node, selected, expanded, leaf, row, hasFocus);

        // Every node in a tree using this renderer must be a BaseTreeNode; a plain
        // DefaultMutableTreeNode would make this cast throw.
        BaseTreeNode treeNode = (BaseTreeNode) node;
        setIcon(treeNode.getIcon());
        setText(treeNode.getText());
        if (shouldHighlight.test(treeNode))
        {
            setForeground(highlightColor);
        }
        else
        {
            setForeground(Color.black);
        }

        return this;
    }
}
