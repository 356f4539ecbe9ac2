package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws the cells of decorative tree nodes with their own text and icon in the language's font,
 * and lets the node paint its decoration over the cell. Subclasses adjust a cell in postProcess.
 */
public class DecorativeTreeCellRenderer extends DefaultTreeCellRenderer
{
    private LanguageInfo languageInfo;
    private DecorativeTreeNode currentNode;

    public DecorativeTreeCellRenderer(LanguageInfo languageInfo)
    {
        this.languageInfo = languageInfo;
    }

    public void setLanguageInfo(LanguageInfo languageInfo)
    {
        this.languageInfo = languageInfo;
    }

    public LanguageInfo getLanguageInfo()
    {
        return languageInfo;
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        // The default setup runs first, so selection colours and borders apply. Decorative nodes
        // then override the text and icon.
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        // Reset for every cell because one renderer draws every row. Otherwise paint would
        // decorate plain nodes with the previous node.
        currentNode = null;
        if (value instanceof DecorativeTreeNode)
        {
            currentNode = (DecorativeTreeNode) value;
            setText(currentNode.getText(languageInfo));
            setIcon(currentNode.getIcon(languageInfo));
            // Without a language font, the default renderer font stays.
            if (languageInfo != null && languageInfo.getFont() != null)
                setFont(languageInfo.getFont());
            postProcess(currentNode);
        }
        return this;
    }

    /**
     * Called after a decorative node's cell was set up; nothing by default.
     */
    protected void postProcess(DecorativeTreeNode decorativeTreeNode)
    {
    }

    public void paint(Graphics g)
    {
        super.paint(g);
        if (currentNode != null)
            currentNode.paintDecoration((Graphics2D) g, 1.0f, getForeground(), languageInfo);
    }
}
