package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

/**
 * The GraphicInfoTreeNode represents a GraphicInfo element in a Logic Builder tree view.
 */
public class GraphicInfoTreeNode extends LogicBuilderDebugTreeNode
{
    /**
     * The GraphicInfoTreeNode represents a single GraphicInfo element found in a Logic Builder tree view.
     *
     * @param graphicInfo               The GraphicInfo object represented by this tree node.
     * @param searchChildrenNormally    A flag indicating whether to search the children normally.
     * @param debugOptions              The debug options to be used in painting and tool tips
     */
    public GraphicInfoTreeNode (GraphicPropertyService.GraphicInfo graphicInfo,
                                boolean searchChildrenNormally,
                                DebugTreeOptions debugOptions)
    {
        // Super keeps the GraphicInfo as the user object; getGraphicInfo casts it back, so the
        // constructor's parameter type is what keeps that cast sound.
        super(graphicInfo, searchChildrenNormally, debugOptions);
    }

    /**
     * Get the GraphicInfo object represented by the node.
     *
     * @return The GraphicInfo object represented by this tree node.
     */
    private GraphicPropertyService.GraphicInfo getGraphicInfo ()
    {
        // The cast cannot fail while the constructor is the only way the user object is set here.
        return (GraphicPropertyService.GraphicInfo)getUserObject();
    }

    /**
     * Get the Icon for this node.
     *
     * @return The Icon for this node.
     */
    public Icon getIcon ()
    {
        // No icon is shown for this node.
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
     * Return the List of node children.
     *
     * @return The List of node children.
     */
    protected List loadChildren ()
    {
        /**
         * Create the list of children for the node.
         */
        List children = new ArrayList( );

        /**
         * Iterate over the list of GraphicProperty objects
         */
        Iterator<GraphicPropertyService.GraphicProperty> graphicPropertyIterator = getGraphicInfo().getGraphicProperties().iterator();
        // Order of children follows the order of getGraphicProperties(); an empty collection gives
        // an empty, non-null list.
        while ( graphicPropertyIterator.hasNext() )
        {
            // Each property is wrapped even if a duplicate appears; no deduplication is done.
            GraphicPropertyService.GraphicProperty graphicProperty = graphicPropertyIterator.next();

            /**
             * Create a GraphicPropertyTreeNode using the GraphicProperty.
             */
            GraphicPropertyTreeNode graphicPropertyNode = new GraphicPropertyTreeNode(
                    graphicProperty,
                    searchChildrenNormally(),
                    getDebugOptions());

            // Children inherit this node's search flag and debug options, so toggling options
            // affects the whole subtree.
            children.add( graphicPropertyNode );
        }

        // Returned list is always non-null, unlike the leaf nodes that return null.
        return ( children );
    }

    /**
     * Return a flag to indicate if the tree node is expandable.
     *
     * @return A flag to indicate if the tree node is expandable.
     */
    public boolean isExpandable ()
    {
        // Always expandable, even when there are no graphic properties, so an expanded node may
        // show no children.
        return ( true );
    }

    /**
     * Return the string representation of the GraphicInfo object.
     *
     * @param languageInfo The language information to be used in generating the string.
     * @return The string representation of the GraphicInfo object.
     */
    public String toString (LanguageInfo languageInfo)
    {
        // Comments are appended only when non-null; an empty comment string still adds the "
        // Comments: " suffix.
        String displayString = "Graphic Info";

        if (getGraphicInfo().getComments() != null)
        {
            // getComments() is called a second time here, so it should return the same value on
            // both calls.
            displayString += " Comments: " + getGraphicInfo().getComments();
        }

        return ( displayString );
    }
}
