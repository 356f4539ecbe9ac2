package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

import javax.swing.Icon;

/**
 * The GraphicPropertyTreeNode represents a GraphicProperty element under a GraphicInfo in
 * a Logic Builder tree view.
 */
public class GraphicPropertyTreeNode extends LogicBuilderDebugTreeNode
{
    /**
     * The GraphicPropertyTreeNode represents a single GraphicProperty element under the GraphicInfo
     * element found in a Logic Builder tree view.
     *
     * @param graphicProperty           The GraphicProperty object represented by this tree node.
     * @param searchChildrenNormally    A flag indicating whether to search the children normally.
     * @param debugOptions              The debug options to be used in painting and tool tips
     */
    public GraphicPropertyTreeNode (GraphicPropertyService.GraphicProperty graphicProperty,
                                    boolean searchChildrenNormally,
                                    DebugTreeOptions debugOptions)
    {
        // The GraphicProperty is kept as the user object and read back by getGraphicProperty.
        super(graphicProperty, searchChildrenNormally, debugOptions);
    }

    /**
     * Get the GraphicProperty object represented by the node.
     *
     * @return The GraphicProperty object represented by this tree node.
     */
    private GraphicPropertyService.GraphicProperty getGraphicProperty ()
    {
        // Cast is sound only because the constructor accepts a GraphicProperty.
        return (GraphicPropertyService.GraphicProperty)getUserObject();
    }

    /**
     * Get the Icon for this node.
     *
     * @return The Icon for this node.
     */
    public Icon getIcon ()
    {
        // No icon is shown for a graphic property.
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
         * The GraphicProperty has no children.
         */
        return ( null );
    }

    /**
     * Return a flag to indicate if the tree node is expandable.
     *
     * @return A flag to indicate if the tree node is expandable.
     */
    public boolean isExpandable ()
    {
        // Leaf node: loadChildren returns null, so this must stay false or callers that expand the
        // node would receive a null child list.
        return ( false );
    }

    /**
     * Return the debug info string for this tree node.
     *
     * @return The debug info string for this tree node.
     */
    public String getDebugInfo ()
    {
        // The debug text is whatever the property's toString() gives.
        return ( getGraphicProperty().toString() );
    }
}
