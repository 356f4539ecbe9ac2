package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

import javax.swing.Icon;

/**
 * The GroupMemberTreeNode represents an element under a GroupRootTreeNode in
 * a Logic Builder tree view.
 */
public class GroupMemberTreeNode extends LogicBuilderDebugTreeNode
{
    /**
     * Construct a logicbuilder tree node.
     *
     * @param userObject                The user object that the tree node represents
     * @param searchChildrenNormally    A flag indicating whether to search the children normally
     * @param debugOptions              The debug options for this tree node
     */
    public GroupMemberTreeNode (final Highlightable userObject,
                                final boolean searchChildrenNormally,
                                final DebugTreeOptions debugOptions)
    {
        // The user object must be Highlightable, because paintDecoration casts it back to that
        // type.
        super(userObject, searchChildrenNormally, debugOptions);
    }

    /**
     * Get the Icon for this node.
     *
     * @return The Icon for this node.
     */
    public Icon getIcon ()
    {
        // No icon is shown for a group member.
        return null;
    }

    /**
     * Paint the decoration for this tree node by highlighting the group member
     * represented by this node.
     *
     * @param graphics      The <code>Graphics2D</code> reference to be used in painting.
     * @param zoomFactor    The zoom factor to be used in painting.
     * @param color         The color to be used in painting.
     * @param languageInfo  The language information to be used in painting.
     * @param valueSetIdentifier The value set identifier used by this node
     */
    public void paintDecoration (final Graphics2D graphics,
                                 final float zoomFactor,
                                 final Color color,
                                 final LanguageInfo languageInfo,
                                 ValueSetIdentifier valueSetIdentifier)
    {
        // Cast holds because the constructor only accepts a Highlightable.
        Highlightable highlightable = (Highlightable)getUserObject();

        // The member draws its own highlight with the caller's color, zoom and value set.
        highlightable.highlight( graphics, zoomFactor, color, valueSetIdentifier );
    }

    /**
     * Return the List of node children.  A group member has no children.
     *
     * @return The List of node children
     */
    protected List loadChildren ()
    {
        // Leaf node; null is paired with isExpandable returning false.
        return ( null );
    }

    /**
     * Return a flag to indicate if the tree node is expandable
     *
     * @return A flag to indicate if the tree node is expandable
     */
    public boolean isExpandable ()
    {
        // Must stay false while loadChildren returns null.
        return ( false );
    }
}
