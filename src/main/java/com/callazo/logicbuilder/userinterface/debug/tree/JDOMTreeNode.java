package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * The JDOMTreeNode represents an Element in a JDOM document.
 */
public class JDOMTreeNode extends LogicBuilderDebugTreeNode
{
    /**
     * Create the JDOMTreeNode to represent an element found in a JDOM document.
     *
     * @param jdomElement               The JDOM element represented by this tree node.
     * @param searchChildrenNormally    The search children flag.
     * @param debugOptions              The debug options to be used in
     *                                  decorations and tool tips.
     */
    public JDOMTreeNode (final Element jdomElement,
                         final boolean searchChildrenNormally,
                         final DebugTreeOptions debugOptions)
    {
        // Super stores the JDOM Element as the user object; getElement casts it back.
        super(jdomElement, searchChildrenNormally, debugOptions);
    }

    /**
     * Get the JDOM element represented by this tree node.
     *
     * @return The JDOM element represented by this tree node.
     */
    public Element getElement ()
    {
        // Cast is sound because the constructor only accepts an Element.
        return ( (Element)getUserObject() );
    }

    /**
     * Return the Icon for this tree node.  This tree node has no icon.
     *
     * @return The Icon for this tree node.
     */
    public Icon getIcon ()
    {
        // No icon is shown for an element.
        return null;
    }

    /**
     * Paint the decoration for this tree node.  This node paints nothing.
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
    }

    /**
     * Create the list of children nodes under this tree node.  The child nodes will be
     * the child elements of this node's element.
     *
     * @return The List of child nodes for this tree node.
     */
    protected List loadChildren ()
    {
        /**
         * Create a list to store the child nodes.
         */
        List children = new ArrayList( );

        /**
         * Create a child node for each child element.
         */
        Iterator iterator = getElement().getChildren().iterator();
        // Only child elements become nodes; text and attributes are shown in the label instead.
        while (iterator.hasNext())
        {
            // JDOM getChildren() holds Element objects, so this cast holds.
            Element childXmlElement = (Element)iterator.next();

            // Child elements inherit this node's search flag and debug options.
            JDOMTreeNode childTreeNode = new JDOMTreeNode(
                                                        childXmlElement,
                                                        searchChildrenNormally(),
                                                        getDebugOptions());

            // Children keep document order.
            children.add( childTreeNode );
        }

        // Never null; a leaf element gives an empty list.
        return ( children );
    }


    /**
     * Return a flag to indicate if the tree node is expandable.  The node is
     * expandable when its element has child elements.
     *
     * @return A flag to indicate if the tree node is expandable.
     */
    public boolean isExpandable ()
    {
        // Must agree with loadChildren, which lists exactly these child elements.
        return ( getElement().getChildren().size() > 0 );
    }

    /**
     * Get the string to show for this element node.
     *
     * @param languageInfo The language information to use to generate the string.
     *
     * @return The string to show for this element node.
     */
    public String toString (LanguageInfo languageInfo)
    {
        /**
         * Create the string representation of the node.
         */
        StringBuffer nodeString = new StringBuffer();

        // For example, an element a with attribute x="1" and text "t" renders as: <a x="1" >t
        nodeString.append( "<" + getElement().getName() + " " );

        // Attributes keep the order JDOM returns them in.
        Iterator iterator = getElement().getAttributes().iterator();
        while (iterator.hasNext())
        {
            // JDOM getAttributes() holds Attribute objects.
            Attribute attribute = (Attribute)iterator.next();

            /**
             * Add the name value pair for the attribute.
             */
            nodeString.append( attribute.getName() + "=" + "\"" + attribute.getValue() + "\"" + " " );
        }

        // Unlike the attributes, the text is not quoted or escaped.
        nodeString.append( ">" );

        // Only the element's own text is shown; text of child elements appears on their own nodes.
        nodeString.append( getElement().getText() );

        // The label has no closing tag; it shows the start tag and text only.
        return ( nodeString.toString() );
    }
}
