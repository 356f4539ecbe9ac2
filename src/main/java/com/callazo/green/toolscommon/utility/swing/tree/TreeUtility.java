package com.callazo.green.toolscommon.utility.swing.tree;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.plaf.TreeUI;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Helpers for Swing trees.
 */
public class TreeUtility
{
    private TreeUtility()
    {
    }

    /**
     * Gives the tree the boxed plus and minus handles for collapsed and expanded nodes, whatever
     * the look and feel draws by default.
     */
    public static void setTreePlusMinusImages(JTree tree)
    {
        TreeUI ui = tree.getUI();
        // Other tree UIs are left unchanged.
        if (ui instanceof BasicTreeUI)
        {
            BasicTreeUI basicTreeUI = (BasicTreeUI) ui;
            basicTreeUI.setCollapsedIcon(new PlusMinusIcon(true));
            basicTreeUI.setExpandedIcon(new PlusMinusIcon(false));
        }
    }

    /**
     * Expands every node below the given path.
     */
    public static void expandAll(JTree tree, TreePath parent)
    {
        // Every node below is visited, so a tree of IntelligentTreeNodes is loaded to its full
        // depth. Children are expanded before their parent, and expanding a leaf does nothing.
        TreeNode node = (TreeNode) parent.getLastPathComponent();
        for (int index = 0; index < node.getChildCount(); index++)
            expandAll(tree, parent.pathByAddingChild(node.getChildAt(index)));
        tree.expandPath(parent);
    }

    /**
     * A 9x9 box with a minus, and for collapsed nodes a plus.
     */
    private static class PlusMinusIcon implements Icon
    {
        private static final int SIZE = 9;
        private final boolean plus;

        PlusMinusIcon(boolean plus)
        {
            this.plus = plus;
        }

        public void paintIcon(Component component, Graphics g, int x, int y)
        {
            // White is used when the look and feel gives no tree background.
            Color background = UIManager.getColor("Tree.background");
            g.setColor(background == null ? Color.white : background);
            // drawRect with SIZE - 1 covers pixels 0 to 8, so the border fills the full 9x9 icon
            // around the 8x8 fill.
            g.fillRect(x, y, SIZE - 1, SIZE - 1);
            g.setColor(Color.gray);
            g.drawRect(x, y, SIZE - 1, SIZE - 1);
            g.setColor(Color.black);
            // middle is 4. The lines run from 2 to 6, a five-pixel cross centred in the box.
            int middle = SIZE / 2;
            g.drawLine(x + 2, y + middle, x + SIZE - 3, y + middle);
            if (plus)
                g.drawLine(x + middle, y + 2, x + middle, y + SIZE - 3);
        }

        public int getIconWidth()
        {
            return SIZE;
        }

        public int getIconHeight()
        {
            return SIZE;
        }
    }
}
