package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;

/**
 * The LabelTreeNode represents a Label object in a tree view.
 */

public class LabelTreeNode extends LogicBuilderDebugTreeNode
{
    /**
     * Create the LabelTreeNode object.
     *
     * @param label                     The label object used in this node.
     * @param searchChildrenNormally    The search children flag.
     * @param debugOptions              The debug options to be used in
     *                                  decorations and tool tips.
     */
    public LabelTreeNode (final Label label,
                          final boolean searchChildrenNormally,
                          final DebugTreeOptions debugOptions)
    {
        // Super stores the Label as the user object; getLabel casts it back.
        super(label, searchChildrenNormally, debugOptions);
    }

    /**
     * Return the Label object supported by this tree node.
     *
     * @return The Label object supported by this tree node.
     */
    public Label getLabel ()
    {
        // Cast is sound because the constructor only accepts a Label.
        return ( (Label)getUserObject() );
    }

    /**
     * Return the Icon for this tree node.  Turn off the Icon.
     *
     * @return The Icon for this tree node.
     */
    public Icon getIcon ()
    {
        // No icon is shown for a label.
        return null;
    }

    /**
     * Paint the decoration for this tree node by highlighting the label.
     *
     * @param graphics      The Graphics2D reference used for drawing.
     * @param zoomFactor    The zoom factor.
     * @param color         The color for the painting.
     * @param languageInfo  The language context when needed.  May be
     *                      <code>null</code>.
     * @param valueSetIdentifier The value set identifier used by this node
     */
    public void paintDecoration (final Graphics2D graphics,
                                 final float zoomFactor,
                                 final Color color,
                                 final LanguageInfo languageInfo,
                                 ValueSetIdentifier valueSetIdentifier)
    {
        // The label draws its own highlight with the caller's color and zoom.
        getLabel().highlight(graphics, zoomFactor, color, valueSetIdentifier);
    }

    /**
     * Return a flag to indicate if the tree node is expandable.
     *
     * @return A flag to indicate if the tree node is expandable.
     */
    public boolean isExpandable ()
    {
        // With junctions hidden the node is a leaf, even though loadChildren would still add the
        // "Connected Labels" node.
        return ( getDebugOptions().showJunctions() );
    }

    /**
     * Create the list of children nodes under this tree node.  The child nodes will be
     * the Junction objects found under a Label object, followed by a node holding the
     * connected labels.  The junction children will show only if the Show Junctions
     * toggle is on in the debug options.
     *
     * @return The List of child nodes for this tree node.
     */
    protected List loadChildren ()
    {
        /**
         * Create a list to hold the child nodes.
         */
        List children = new LinkedList( );

        /**
         * Add the JunctionTreeNode nodes when junctions are shown.
         */
        if (getDebugOptions().showJunctions())
        {
            /**
             * Iterate over the collection of Junctions
             */
            Iterator iterator = getLabel().getJunctions().iterator();
            // Junction order follows getJunctions().
            while (iterator.hasNext())
            {
                // Every element is assumed to be a Junction.
                Junction junction = (Junction)iterator.next();
                // The search flag is false, so searches do not follow junction links the usual
                // way.
                JunctionTreeNode junctionNode = new JunctionTreeNode(junction, false, getDebugOptions());
                // Junction nodes come before the "Connected Labels" node.
                children.add( junctionNode );
            }
        }

        /**
         * Add the node holding all the equivalent Labels.
         */
        children.add( getConnectedLabels() );

        // Never null; it holds at least the connected-labels node.
        return ( children );
    }

    /**
     * Create a node whose children are the labels equivalent to this node's label.
     *
     * @return The node holding the connected labels.
     */
    private LogicBuilderDebugTreeNode getConnectedLabels ()
    {
        /**
         * Create the genericTreeNode that has Labels as the Children
         */
        LogicBuilderDebugTreeNode genericTreeNode = new GenericTreeNode("Connected Labels",
                                                                        false,
                                                                        getDebugOptions() );

        // Equivalent labels each become a LabelTreeNode, and their own connected labels load only
        // when expanded.
        Iterator iterator = getLabel().getEquivalentLabels().iterator();
        while (iterator.hasNext())
        {
            // Every element is assumed to be a Label.
            Label label = (Label)iterator.next();

            // The search flag is false, so a search does not loop between labels that list one
            // another.
            LabelTreeNode labelTreeNode = new LabelTreeNode (label, false, getDebugOptions());

            // Each equivalent label goes under the generic node, not directly under this label.
            genericTreeNode.add( labelTreeNode );
        }

        // Returned even when empty, so "Connected Labels" always appears.
        return ( genericTreeNode );
    }
}
