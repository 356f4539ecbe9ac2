/*
 * Paints each row of a SystemTree as one reused panel, filled with labels and rigid spacers built
 * from the segments a decorator supplies for that node. On each paint call the panel is emptied
 * and the node's CoreNode is found, through the MicroblockAdapter when the user object is one.
 * Only when that node's session reports healthy is the decorator initialised with the node and its
 * enclosing SystemTree, and its segments laid out left to right. Selection and focus then pick the
 * panel's background and a one-pixel border, and the same panel instance is returned for every
 * row.
 */
package com.callazo.green.builder.userinterface.graphical.system.tree;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.MicroblockAdapter;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.tree.TreeCellRenderer;

/**
 * The paint man for SystemTree nodes.
 */

public class SystemTreeNodeRenderer implements TreeCellRenderer {
    /**
     * One panel serves every row, since a JTree paints each cell with the component returned here;
     * its contents are rebuilt on each call, never kept per node.
     */
    private JPanel panel = new JPanel();
    private SystemTreeNodeDecorator systemTreeNodeDecorator = new SystemTreeNodeDecoratorDefault();

    private Color textBackgroundColor = UIManager.getColor("Tree.textBackground");
    private Color selectedButNoFocusBackgroundColor = new Color(179, 202, 237);
    private Color selectedHasFocusBackgroundColor = UIManager.getColor("Tree.selectionBackground");

    /**
     * Each border uses the matching background colour, so selected and unselected rows keep the
     * same one-pixel outline size.
     */
    private Border selectedHasFocusBorder = BorderFactory.createLineBorder(selectedHasFocusBackgroundColor,1);
    private Border selectedButNoFocusBorder = BorderFactory.createLineBorder(selectedButNoFocusBackgroundColor,1);
    private Border notSelectedBorder = BorderFactory.createLineBorder(textBackgroundColor,1);

    public SystemTreeNodeRenderer() {
        init();
    }

    public SystemTreeNodeRenderer(SystemTreeNodeDecorator systemTreeNodeDecorator) {
        // init has already run through this(), so only the default decorator is replaced here.
        this();
        this.systemTreeNodeDecorator = systemTreeNodeDecorator;
    }

    private void init() {
        // wide open spaces, go with a boxlayout X_AXIS
        panel.setLayout(new BoxLayout(panel,BoxLayout.X_AXIS));
        panel.setBackground(Color.WHITE);
        panel.setBorder(BorderFactory.createEmptyBorder());
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,boolean hasFocus) {
        panel.removeAll();  // get rid of old stuff
        // get the tree node
        SystemTreeNode treeNode = (SystemTreeNode)value;
        // a microblock row is checked through the microblock's own node
        CoreNode coreNode = treeNode.getUserObject() instanceof MicroblockAdapter
                ? ((MicroblockAdapter) treeNode.getUserObject()).getNode() : treeNode.getCoreNode();
        // don't try if the comm channel is down
        if (coreNode.getSession().isHealthy()) {
            // initialize comes before getSegments so that the segments fetched next describe this
            // node; the tree argument is null when no SystemTree encloses the JTree.
            systemTreeNodeDecorator.initialize(treeNode,getSystemTree(tree));
            Component component = null;
            SystemTreeNodeSegment[] segments = systemTreeNodeDecorator.getSegments();
            for (int index = 0; index < segments.length; index++) {
                SystemTreeNodeSegment segment = segments[index];
                if (segment.isText()) {
                    component = new JLabel(segment.getText());
                    // Only a row that is both selected and focused uses the focus text colour; a
                    // selected row in an unfocused tree keeps the normal colour.
                    if (selected && hasFocus) {
                        component.setForeground(segment.getHasFocusTextColor());
                    } else {
                        component.setForeground(segment.getTextColor());
                    }
                    component.setFont( segment.getFont());
                } else if (segment.isImage()) {
                    component = new JLabel(segment.getImage());
                } else if (segment.isSpacer()) {
                    component = Box.createRigidArea(segment.getSpacer());
                }
                panel.add(component);
            }
            // A focused but unselected row gets the plain text background with the focus border,
            // so the lead row stays marked.
            if (selected) {
                if (hasFocus) {
                    panel.setBackground(selectedHasFocusBackgroundColor);
                    panel.setBorder(selectedHasFocusBorder);
                } else {
                    panel.setBackground(selectedButNoFocusBackgroundColor);
                    panel.setBorder(selectedButNoFocusBorder);
                }
            } else {
                panel.setBackground(textBackgroundColor);
                if (hasFocus) {
                    panel.setBorder(selectedHasFocusBorder);
                } else {
                    panel.setBorder(notSelectedBorder);
                }
            }
        }
        // have to revalidate every time, this is a cell renderer
        panel.revalidate();
        return panel;
    }

    /**
     * Climbs from the tree's parent until it meets a SystemTree or a component with no parent. For
     * a tree inside a scroll pane inside a SystemTree it goes viewport, then scroll pane, then
     * SystemTree. It returns null if the top is reached without finding one.
     */
    private SystemTree getSystemTree(Component tree) {
        Component parent = tree.getParent();
        while (!(parent.getParent() == null || parent instanceof SystemTree)) {
            parent = parent.getParent();
        }
        if (parent instanceof SystemTree) {
            return (SystemTree) parent;
        }
        return null;
    }
}
