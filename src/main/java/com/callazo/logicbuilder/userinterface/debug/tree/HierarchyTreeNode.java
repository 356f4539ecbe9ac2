package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.Hierarchy;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;

/**
 * The HierarchyTreeNode represents a Hierarchy element in a Logic Builder tree view.
 * Each child of the Hierarchy is shown as a HierarchyTreeNode of its own.
 */
public class HierarchyTreeNode extends LogicBuilderDebugTreeNode
{
    /**
     * The HierarchyTreeNode represents a Hierarchy object.
     *
     * @param hierarchy                 The Hierarchy object represented by this tree node.
     * @param searchChildrenNormally    A flag indicating whether to search the children normally.
     * @param debugOptions              The debug options to be used in painting and tool tips
     */
    public HierarchyTreeNode (Hierarchy hierarchy,
                              boolean searchChildrenNormally,
                              DebugTreeOptions debugOptions)
    {
        // Super stores the Hierarchy as the user object; getHierarchy casts it back.
        super(hierarchy, searchChildrenNormally, debugOptions);
    }

    /**
     * Get the Hierarchy object represented by the node.
     *
     * @return The Hierarchy object represented by this tree node.
     */
    public Hierarchy getHierarchy ()
    {
        // Cast is sound because the constructor only accepts a Hierarchy.
        return (Hierarchy)getUserObject();
    }

    /**
     * Get the Icon for this node.
     *
     * @return The Icon for this node.
     */
    public Icon getIcon ()
    {
        // No icon is shown for a hierarchy node.
        return null;
    }

    /**
     * Paint the decoration for this tree node.  This node paints nothing.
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
    }

    /**
     * Return a flag to indicate if the tree node is expandable.
     *
     * @return A flag to indicate if the tree node is expandable.
     */
    public boolean isExpandable ()
    {
        // Must agree with loadChildren: children exist exactly when the hierarchy's children are
        // non-empty.
        return ( !getHierarchy().getChildren().isEmpty() );
    }

    /**
     * Return the List of node children.
     *
     * @return The List of node children.
     */
    protected List loadChildren ()
    {
        /**
         * Create the list of children for the node.
         */
        List children = new LinkedList( );

        /**
         * Wrap each child of the Hierarchy in a HierarchyTreeNode.
         */
        Iterator iterator = getHierarchy().getChildren().iterator();
        // Children keep the order of getChildren().
        while (iterator.hasNext())
        {
            // Every child is assumed to be a Hierarchy; any other element type throws
            // ClassCastException.
            Hierarchy hierarchy = (Hierarchy)iterator.next();

            // Child nodes always search normally, whatever this node's own flag is.
            HierarchyTreeNode childNode = new HierarchyTreeNode(hierarchy,
                                                                true,
                                                                getDebugOptions());
            // The tree recurses one level per call, so deep hierarchies are only expanded on
            // demand.
            children.add( childNode );
        }

        // Returned list is never null; it is empty when there are no children.
        return ( children );
    }

    /**
     * Return the string representation of the tree node.
     *
     * @return The string representation of the tree node.
     */
    public String toString (LanguageInfo languageInfo)
    {
        // The label is the hierarchy's toString(), the same text getDebugInfo returns.
        return getHierarchy().toString();
    }

    /**
     * Return the debug info string for this tree node.
     *
     * @return The debug info string for this tree node.
     */
    public String getDebugInfo ()
    {
        // Same text as the tree label.
        return ( getHierarchy().toString() );
    }

}
