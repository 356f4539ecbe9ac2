package com.callazo.installer;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Null-tolerant helpers over W3C DOM elements, for reading the installer options document. Each
 * method accepts a null parent and then answers "not found".
 */
public class DomUtility
{
    private DomUtility()
    {
    }

    /**
     * The first element child of a node; for a document, its root element.
     */
    public static Element getFirstChildElement(Node node)
    {
        if (node == null)
            return null;
        // For a document the root element is returned directly; a doctype, comments or processing
        // instructions before it are skipped.
        if (node instanceof Document)
            return ((Document) node).getDocumentElement();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            // Text, comment and other non-element nodes are skipped.
            if (child.getNodeType() == Node.ELEMENT_NODE)
                return (Element) child;
        }
        return null;
    }

    /**
     * The first direct child element with the given tag name, or null.
     */
    public static Element getChild(Element parent, String name)
    {
        if (parent == null)
            return null;
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
        {
            // getNodeName includes any prefix, so "opt:x" does not match "x". A null name throws
            // only once an element child is reached.
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName()))
                return (Element) child;
        }
        return null;
    }

    /**
     * The direct child elements with the given tag name, in document order (never null).
     */
    public static List<Element> getChildren(Element parent, String name)
    {
        // Each call gives a new list that the caller may change.
        List<Element> result = new ArrayList<Element>();
        if (parent == null)
            return result;
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item(i);
            // Only direct children count; deeper descendants are not searched.
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName()))
                result.add((Element) child);
        }
        return result;
    }

    /**
     * "true"/"false" in any case; a missing element or attribute, or any other text, gives the
     * default.
     */
    public static boolean getAttributeAsBoolean(Element element, String attributeName, boolean defaultValue)
    {
        // The attribute is checked first because DOM getAttribute does not give null for a missing
        // attribute.
        if (element == null || !element.hasAttribute(attributeName))
            return defaultValue;
        // The value is trimmed, so " TRUE " counts as true.
        String value = element.getAttribute(attributeName).trim();
        if ("true".equalsIgnoreCase(value))
            return true;
        if ("false".equalsIgnoreCase(value))
            return false;
        return defaultValue;
    }
}
