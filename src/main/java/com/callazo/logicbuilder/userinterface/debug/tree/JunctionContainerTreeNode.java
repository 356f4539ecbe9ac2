package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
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
 * The JunctionContainerTreeNode represents a JunctionContainer object in a tree view.
 */
public class JunctionContainerTreeNode extends LogicBuilderDebugTreeNode
{
    /**
     * The junction container icon loaded from the resources directory.
     */
    private static Icon icon = new ImageIcon( Foundation.RESOURCES_DIRECTORY.getAbsolutePath() +
                                         File.separator + "junction-container.gif" );

    /**
     * The JunctionContainerTreeNode object represents a JunctionContainer object
     * in a tree view.
     *
     * @param junctionContainer         The JunctionContainer object represented by this tree node.
     * @param searchChildrenNormally    The search children flag.
     * @param debugOptions              The debug options to be used in
     *                                  decorations and tool tips.
     */
    public JunctionContainerTreeNode (final JunctionContainer junctionContainer,
                                      final boolean searchChildrenNormally,
                                      final DebugTreeOptions debugOptions)
    {
        // Super stores the container as the user object; getJunctionContainer casts it back.
        super(junctionContainer, searchChildrenNormally, debugOptions);
    }

    /**
     * Return the JunctionContainer object backed by this tree node.
     *
     * @return The JunctionContainer object backed by this tree node.
     */
    public JunctionContainer getJunctionContainer ()
    {
        // Cast is sound because the constructor only accepts a JunctionContainer.
        return ( (JunctionContainer)getUserObject() );
    }

    /**
     * Return a flag to indicate if the tree node is expandable.  This tree node
     * is expandable when junctions are shown and the container has junctions.
     *
     * @return A flag to indicate if the tree node is expandable.
     */
    public boolean isExpandable ()
    {
        /**
         * If the show junctions debug option is not turned on, then
         * the Container is not expandable.
         */
        if (!getDebugOptions().showJunctions())
        {
            // With junctions hidden the node is a leaf, matching the empty list from loadChildren.
            return ( false );
        }

        // Expandable only when the container holds at least one junction.
        return ( getJunctionContainer().getJunctions().size() > 0 );
    }

    /**
     * Return the List of child nodes for the tree node.  This method will
     * go through the List of Junction objects and load JunctionTreeNode
     * objects to add to the children List.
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
         * If the junction debug option is turned off, just return the empty children list.
         */
        if (getDebugOptions().showJunctions())
        {
            /**
             * Iterate over the collection of Junctions and load the JunctionTreeNode
             * to the children List.
             */
            Iterator iterator = getJunctionContainer().getJunctions().iterator();
            // Junction order follows getJunctions().
            while (iterator.hasNext())
            {
                // Every element is assumed to be a Junction.
                Junction junction = (Junction)iterator.next();

                // Junction and container nodes refer to each other, so expansion only loads one
                // level at a time to keep each click bounded.
                JunctionTreeNode junctionNode = new JunctionTreeNode(junction,
                                                                     false,
                                                                     getDebugOptions());

                // The junction node is added under this container node.
                children.add( junctionNode );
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
        // One static icon is shared by every instance; if the file is missing, the ImageIcon is
        // created without an image.
        return ( icon );
    }

    /**
     * This method is overridden to highlight the junction container when drawn to the screen.
     * The user will be able to view the layout of the junction container in the diagram when selected.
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
        /**
         * Get the junction container and use the method highlight to draw the
         * junction container to the screen.
         */
        Highlightable highlightable = getJunctionContainer();

        // The container draws its own highlight with the caller's color and zoom.
        highlightable.highlight(graphics, zoomFactor, color, valueSetIdentifier);
    }
}
