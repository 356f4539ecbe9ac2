package com.callazo.green.common;

import java.util.List;

import org.jdom.Element;
import org.jdom.Parent;

/**
 * Small helpers for building and reading JDOM (1) element trees. New children take the
 * namespace of their parent.
 */
public class JDomHelper
{
    private JDomHelper()
    {
    }

    /** Appends a new empty child element and returns it. */
    public static Element addChild(Element parent, String childName)
    {
        // The child gets the parent's namespace rather than none. Under a default namespace it
        // therefore stays in that namespace and is not written with xmlns="".
        Element child = new Element(childName, parent.getNamespace());
        parent.addContent(child);
        return child;
    }

    /** Appends a new child element with the text (none if null) and returns it. */
    public static Element addChildWithText(Element parent, String childName, String text)
    {
        Element child = addChild(parent, childName);
        if (text != null)
            child.setText(text);
        return child;
    }

    /**
     * Replaces the children of that name by one with the text, at the place of the first of them
     * (at the end if there was none), and returns it.
     */
    public static Element replaceChildWithText(Element parent, String childName, String text)
    {
        Element child = new Element(childName, parent.getNamespace());
        if (text != null)
            child.setText(text);
        // Only children in the parent's namespace are found and replaced; same-named children in
        // other namespaces stay.
        Element existing = parent.getChild(childName, parent.getNamespace());
        if (existing == null)
        {
            parent.addContent(child);
        }
        else
        {
            // A content index, which also counts text, comments and other nodes, not only
            // elements.
            int index = parent.indexOf(existing);
            parent.removeChildren(childName, parent.getNamespace());
            // The first removed child sat at index and the others after it, so the new child takes
            // the first one's place. The min keeps the index within the shortened content.
            parent.addContent(Math.min(index, parent.getContentSize()), child);
        }
        return child;
    }

    /** The first child element whose attribute has the value, or null. */
    public static Element getChildByAttribute(Element parent, String attributeName, String attributeValue)
    {
        // All child elements, in any namespace, unlike the other helpers here.
        List<?> children = parent.getChildren();
        for (Object o : children)
        {
            Element child = (Element) o;
            // attributeValue must not be null. Children without the attribute give null and never
            // match.
            if (attributeValue.equals(child.getAttributeValue(attributeName)))
                return child;
        }
        return null;
    }

    /** The parent element, or null at the root of a document or for a detached element. */
    public static Element getParentElement(Element element)
    {
        Parent parent = element.getParent();
        return parent instanceof Element ? (Element) parent : null;
    }

    /**
     * The trimmed text of the child element, which must be there.
     *
     * @throws IllegalArgumentException if the element has no child of that name
     */
    public static String getExpectedChildTextTrim(Element parent, String childName)
    {
        Element child = parent.getChild(childName, parent.getNamespace());
        if (child == null)
            throw new IllegalArgumentException("Element " + parent.getName() + " has no child " + childName);
        // Leading and trailing whitespace are removed; an empty child gives "".
        return child.getTextTrim();
    }
}
