package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The JunctionTreeNode represents a Junction object in a tree view.
 */
public class JunctionTreeNode extends LogicBuilderDebugTreeNode
{
    /**
     * The junction icon loaded from the resources directory.
     */
    private static Icon       icon             = new ImageIcon( Foundation.RESOURCES_DIRECTORY.getAbsolutePath() +
                                                           File.separator + "junction.gif" );

    /**
     * The JunctionTreeNode object represents a Junction object in a tree view.
     *
     * @param junction                  The Junction object represented by this tree node.
     * @param searchChildrenNormally    The search children flag.
     * @param debugOptions              The debug options to be used in
     *                                  decorations and tool tips.
     */
    public JunctionTreeNode (final Junction junction,
                             final boolean searchChildrenNormally,
                             final DebugTreeOptions debugOptions)
    {
        // Super stores the Junction as the user object; getJunction casts it back.
        super(junction, searchChildrenNormally, debugOptions);
    }

    /**
     * Return the Junction object backed by this tree node.
     *
     * @return The Junction object backed by this tree node.
     */
    public Junction getJunction ()
    {
        // Cast is sound because the constructor only accepts a Junction.
        return ( (Junction)getUserObject() );
    }

    /**
     * Return a flag to indicate if the tree node is expandable.  This tree node
     * is only expandable if junctions are shown and the Junction has at least one JunctionContainer.
     *
     * @return A flag to indicate if the tree node is expandable.
     */
    public boolean isExpandable ()
    {
        /**
         * If the show junctions debug option is not turned on, then
         * the Junction is not expandable.
         */
        if (!getDebugOptions().showJunctions())
        {
            // With junctions hidden the node is a leaf, matching the empty list from loadChildren.
            return ( false );
        }

        // Expandable only when the junction has at least one container.
        return ( getJunction().getJunctionContainers().size() > 0 ? true : false );
    }

    /**
     * Return the List of child nodes for the tree node.  This method will
     * go through the List of JunctionContainer objects of the Junction and load
     * JunctionContainerTreeNode objects to add to the children List.
     *
     * @return The List of child nodes for the tree node.
     */
    protected List loadChildren ()
    {
        /**
         * Create the list of children for the node.
         */
        List children = new LinkedList( );

        /**
         * Iterate over the collection of JunctionContainers and load the JunctionContainerTreeNode
         * to the children List.
         */
        if (getDebugOptions().showJunctions())
        {
            // Container order follows getJunctionContainers().
            Iterator iterator = getJunction().getJunctionContainers().iterator();
            while (iterator.hasNext())
            {
                // Every element is assumed to be a JunctionContainer.
                JunctionContainer junctionContainer = (JunctionContainer)iterator.next();

                // The search flag is false, as with junction nodes, so the search does not follow
                // junction and container links the usual way.
                JunctionContainerTreeNode junctionContainerNode = new JunctionContainerTreeNode(
                                                        junctionContainer,
                                                        false,
                                                        getDebugOptions());
                // The container node is added under this junction node.
                children.add( junctionContainerNode );
            }
        }

        // Empty, not null, when junctions are hidden.
        return ( children );
    }

    /**
     * This method will be used to add an icon for the tree node.
     *
     * @return The Icon for this tree node.
     */
    public Icon getIcon ()
    {
        // One static icon is shared by every instance.
        return ( icon );
    }

    /**
     * This method is overridden to highlight the junction when drawn to the screen.
     * The user will be able to view the layout of the junction in the diagram when selected.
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
        // The junction draws its own highlight with the caller's color and zoom.
        getJunction().highlight( graphics, zoomFactor, color, valueSetIdentifier );
    }
}
