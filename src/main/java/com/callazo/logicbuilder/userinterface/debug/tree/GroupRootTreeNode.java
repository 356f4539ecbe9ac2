package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.group.Group;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Icon;

/**
 * The GroupRootTreeNode represents the Group element found in a logicbuilder tree view.
 */
public class GroupRootTreeNode extends LogicBuilderDebugTreeNode
{
    /**
     * Construct a GroupRootTreeNode object.
     *
     * @param group The Group object that this tree node represents.
     */
    public GroupRootTreeNode (Group group, boolean searchChildrenNormally, DebugTreeOptions debugOptions)
    {
        // Super stores the Group as the user object; getGroup casts it back.
        super(group, searchChildrenNormally, debugOptions);
    }

    /**
     * Return the Group object that this tree node represents.
     *
     * @return The Group object that this tree node represents.
     */
    public Group getGroup ()
    {
        // Cast is sound because the constructor only accepts a Group.
        return (Group)getUserObject();
    }

    /**
     * Return the string representation of the tree node.  This is always Group.
     *
     * @return The string representation of the tree node.
     */
    public String toString (LanguageInfo languageInfo)
    {
        // Label is fixed and does not depend on the language.
        return ( "Group" );
    }

    /**
     * Get the Icon for this node.
     *
     * @return The Icon for this node.
     */
    public Icon getIcon ()
    {
        // No icon is shown for the group.
        return null;
    }

    /**
     * Paint the decoration for this tree node.  In this case, it highlights all the referenced objects.
     *
     * @param graphics      The Graphics2D context.
     * @param zoomFactor    The zoom factor.
     * @param color         The color to use when highlighting.
     * @param languageInfo  The language context to use.
     * @param valueSetIdentifier The value set identifier used by this node
     */
    public void paintDecoration (final Graphics2D graphics,
                                 final float zoomFactor,
                                 final Color color,
                                 final LanguageInfo languageInfo,
                                 ValueSetIdentifier valueSetIdentifier)
    {
        // Only children already in the tree are painted, so the highlight depends on the children
        // having been loaded first.
        Enumeration enumeration = children();
        while (enumeration.hasMoreElements())
        {
            // Every child is assumed to be a LogicBuilderDebugTreeNode; loadChildren only adds
            // GroupMemberTreeNode objects, which satisfy this.
            LogicBuilderDebugTreeNode treeNode = (LogicBuilderDebugTreeNode)enumeration.nextElement();
            // Each member is highlighted with the same color, zoom and value set as the group.
            treeNode.paintDecoration(graphics, zoomFactor, color, languageInfo, valueSetIdentifier);
        }
    }

    /**
     * Return a flag to indicate if the tree node is expandable.  In this case, the group is always
     * expandable.
     *
     * @return A flag to indicate if the tree node is expandable.
     */
    public boolean isExpandable ()
    {
        // Always expandable, even for an empty group.
        return true;
    }

    /**
     * Return the load children for this tree node.  Create the Microblock, Wire, Label and Figure nodes
     * under this root node.
     *
     * @return The List of child nodes to the tree node.
     */
    protected List loadChildren ()
    {
        /**
         * Create an empty list of children.
         */
        List<LogicBuilderDebugTreeNode> children = new ArrayList<LogicBuilderDebugTreeNode>();

        /**
         * Get the group
         */
        Group group = getGroup();

        /**
         * Get the Microblocks under this group, then create GroupMemberTreeNode under existing children.
         */
        for (Microblock microblock : group.getMicroblocks())
        {
            // Members are added in a fixed order: microblocks, then wires, labels and figures;
            // each type must be Highlightable for this constructor.
            GroupMemberTreeNode groupMemberTreeNode = new GroupMemberTreeNode(microblock, true, getDebugOptions());
            children.add(groupMemberTreeNode);
        }

        /**
         * Get the Wires under this group, then create GroupMemberTreeNode under existing children.
         */
        for (Wire wire : group.getWires())
        {
            // Wires follow all microblocks.
            GroupMemberTreeNode groupMemberTreeNode = new GroupMemberTreeNode(wire, true, getDebugOptions());
            children.add(groupMemberTreeNode);
        }

        /**
         * Get the Labels under this group, then create GroupMemberTreeNode under existing children.
         */
        for (Label label : group.getLabels())
        {
            // Labels follow all wires.
            GroupMemberTreeNode groupMemberTreeNode = new GroupMemberTreeNode(label, true, getDebugOptions());
            children.add(groupMemberTreeNode);
        }

        /**
         * Get the Figures under this group, then create GroupMemberTreeNode under existing children.
         */
        for (Figure figure : group.getFigures())
        {
            // Figures come last.
            GroupMemberTreeNode groupMemberTreeNode = new GroupMemberTreeNode(figure, true, getDebugOptions());
            children.add(groupMemberTreeNode);
        }

        // An empty group yields an empty, non-null list.
        return children;
    }
}
